package yo.lib.mp.model

import billing.BillingModel
import billing.LicenseManager
import remote.RemoteConfig
import yo.lib.mp.model.options.Options

/**
 * The app's model: licence and billing, remote config and options.
 */
object YoModel {
    val billingModel = BillingModel()
    val licenseManager = LicenseManager(billingModel)
    val remoteConfig = RemoteConfig()
    val options = Options
}
