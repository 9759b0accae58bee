package location.model

import android.os.Handler
import android.os.Looper
import location.LocationInfo
import locationserver.LocationServer
import rs.core.RsError
import rs.core.event.EventListener
import rs.core.task.AsyncTask

/**
 * Finds the place at the device's position: waits for the location controller's next position
 * (at most timeout ms) and asks the location server for the nearest place, at any distance when
 * lookAround is set, otherwise within 50 km.
 */
class GeoTask(private val controller: LocationController) : AsyncTask() {
    var lookAround = false
    var timeout = 0L
    var locationInfo: LocationInfo? = null
        private set
    /**
     * Uses the main looper, so the timeout runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stops listening first, so a position arriving after the timeout is ignored.
     */
    private val onTimeout = Runnable {
        stopListening()
        errorFinish(RsError("timeout", "No position in $timeout ms"))
    }
    private val positionListener = EventListener<android.location.Location> { onPosition(it) }

    override fun doStart() {
        controller.onLocation.add(positionListener)
        // A timeout of 0 or less means waiting for a position without any limit.
        if (timeout > 0) handler.postDelayed(onTimeout, timeout)
    }

    private fun onPosition(position: android.location.Location) {
        // Also cancels the timeout, so only the first position is used.
        stopListening()
        // With lookAround the maximum double value removes the distance limit. Otherwise the limit
        // is 50.
        val place = LocationServer.findNearest(position.latitude, position.longitude, if (lookAround) Double.MAX_VALUE else 50.0)
        if (place == null) {
            errorFinish(RsError("notFound", "No place near $position"))
            return
        }
        locationInfo = LocationInfos.get(place.id)
        done()
    }

    override fun doCancel() {
        stopListening()
    }

    private fun stopListening() {
        controller.onLocation.remove(positionListener)
        handler.removeCallbacks(onTimeout)
    }
}
