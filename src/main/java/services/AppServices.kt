package services

import app.host.HostApplication

/**
 * The app's services, reached from anywhere.
 */
object AppServices {
    fun getLocations() = HostApplication.instance.getLocations()
}
