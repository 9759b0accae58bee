package location.model

import android.os.Handler
import android.os.Looper
import location.LocationInfo
import java.net.InetAddress
import locationserver.LocationServer
import rs.core.RsError
import rs.core.task.AsyncTask

/**
 * Finds the place of the device's network address through the location server; the local server
 * sees the app at the loopback address. Answers on a later main-thread turn.
 */
class IpTask : AsyncTask() {
    private var locationInfo: LocationInfo? = null

    fun getLocationInfo(): LocationInfo? = locationInfo

    override fun doStart() {
        Handler(Looper.getMainLooper()).post {
            // The task may already be finished when this turn runs; it then neither looks the
            // place up nor finishes a second time.
            if (isFinished) return@post
            val place = LocationServer.findByIp(InetAddress.getLoopbackAddress().hostAddress!!)
            if (place == null) {
                errorFinish(RsError("notFound", "No place for the address"))
            } else {
                // LocationInfos.get throws for an id the server does not know, and this runs on
                // the main thread.
                locationInfo = LocationInfos.get(place.id)
                done()
            }
        }
    }
}
