package location

import location.model.LocationInfos
import rs.core.RsError
import rs.core.task.Task

/**
 * Loads a location's info from the location server; an unknown location ends in an error that the
 * user may answer with a retry.
 */
class LocationInfoLoadTask(private val request: LocationInfoRequest) : Task() {
    private var userCanRetryAfterError = false
    private var info: LocationInfo? = null

    fun setUserCanRetryAfterError(value: Boolean) {
        userCanRetryAfterError = value
    }

    fun getInfo(): LocationInfo? = info

    override fun doStart() {
        try {
            info = LocationInfos.get(request.id)
            // done runs only after info is set, so listeners can read getInfo.
            done()
        } catch (e: IllegalArgumentException) {
            errorFinish(RsError("loadError", e.message ?: "Location load error, id=${request.id}"))
        }
    }
}
