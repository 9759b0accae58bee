package app.host

import android.app.Application

/**
 * The application: created by Android before any activity.
 */
class HostApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        @JvmStatic
        lateinit var instance: HostApplication
    }
}
