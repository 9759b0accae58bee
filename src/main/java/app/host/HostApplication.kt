/*
 * Builds the app's location list and model at process start, starts the moment clock, and
 * publishes itself through the static instance.
 */
package app.host

import android.app.Application
import location.Locations

/**
 * The application: created by Android before any activity.
 */
class HostApplication : Application() {
    private lateinit var locations: Locations
    lateinit var model: HostModel
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        locations = Locations(this)
        model = HostModel(this, locations)
        model.momentModel.clock.setRunning(true)
    }

    fun getLocations(): Locations = locations

    companion object {
        /**
         * Reading this before onCreate throws UninitializedPropertyAccessException.
         */
        @JvmStatic
        lateinit var instance: HostApplication
    }
}
