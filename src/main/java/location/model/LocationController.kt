/*
 * Reference-counts the listening. The first retain registers for updates from the GPS and network
 * providers that are enabled at that moment, and the release that brings the count back to zero
 * removes them. Each position fix is dispatched through onLocation on the main looper.
 */
package location.model

import android.content.Context
import android.location.LocationListener
import android.os.Looper
import rs.core.event.Event

/**
 * The device's position through Android's location service, listened to while retained.
 */
class LocationController(context: Context) {
    private val service = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
    @JvmField
    val onLocation = Event<android.location.Location>()
    private var retainCount = 0
    private val listener = LocationListener { onLocation.dispatch(it) }

    fun retain() {
        // Post-increment: only the call that takes the count from 0 to 1 registers the listener.
        if (retainCount++ > 0) return
        // A provider enabled later is not added until the count returns to zero and retain runs
        // again.
        for (provider in listOf(android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER)) {
            if (service.isProviderEnabled(provider)) {
                service.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
            }
        }
    }

    fun release() {
        if (--retainCount == 0) service.removeUpdates(listener)
    }
}
