/*
 * Holds the app's shared models, made once when the object is first used. The licence manager is
 * built on the billing model. locationManager is looked up from the host application on every
 * read, not stored.
 */
package yo.lib.mp.model

import app.host.HostApplication
import billing.BillingModel
import billing.LicenseManager
import location.LocationManager
import remote.RemoteConfig
import yo.lib.mp.model.landscape.LandscapeManager
import yo.lib.mp.model.options.Options

/**
 * The app's model: licence and billing, remote config, locations, landscapes and options.
 */
object YoModel {
    val billingModel = BillingModel()
    val licenseManager = LicenseManager(billingModel)
    val remoteConfig = RemoteConfig()
    val options = Options
    val landscapeManager = LandscapeManager()

    val locationManager: LocationManager
        get() = HostApplication.instance.getLocations().getManager()
}
