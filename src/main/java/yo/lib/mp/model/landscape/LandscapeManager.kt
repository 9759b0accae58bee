package yo.lib.mp.model.landscape

import character.VillageLandscape

/**
 * Which landscape each location shows: the built-in village unless another was chosen. The
 * village's info is known from the start.
 */
class LandscapeManager {
    private val landscapeIds = HashMap<String, String>()

    init {
        // The collection is shared, so an info already put is kept, not replaced.
        if (LandscapeInfoCollection.getOrNull(DEFAULT_ID) == null) {
            LandscapeInfoCollection.put(LandscapeInfo(DEFAULT_ID))
        }
    }

    /**
     * Locations with no chosen landscape fall back to the village.
     */
    fun resolveLandscapeIdForLocationId(locationId: String): String = landscapeIds[locationId] ?: DEFAULT_ID

    companion object {
        const val DEFAULT_ID = VillageLandscape.ID
    }
}
