package location.model

import location.LocationInfo
import location.LocationIds
import locationserver.LocationServer

/**
 * The location infos known to the app, each asked of the location server once.
 */
object LocationInfos {
    private val infos = HashMap<String, LocationInfo>()

    fun get(id: String): LocationInfo {
        val normalized = LocationIds.normalize(id)
        // Keyed by the normalized id, so ids that normalize alike share one info and one server
        // lookup.
        return infos.getOrPut(normalized) {
            // An unknown id throws and nothing is stored, so a later get asks the server again.
            val place = LocationServer.findById(normalized) ?: throw IllegalArgumentException("Unknown location, id=$id")
            LocationInfo(id, place.id, place.name)
        }
    }
}
