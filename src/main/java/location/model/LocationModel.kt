package location.model

import android.content.Context
import location.LocationInfo
import location.LocationIds
import location.LocationManager

/**
 * The location choice being made (by the onboarding): the home location and the geo-location
 * switch, written to the location manager on apply().
 */
class LocationModel(context: Context, private val manager: LocationManager) {
    class SavedLocation(private val locationId: String) {
        fun getLocationId(): String? = locationId
    }

    private val locationController = LocationController(context)
    /**
     * Starts from the manager's current home and switch, so apply() with no changes writes the
     * same values back.
     */
    private var homeId: String? = manager.getHomeId()
    private var geoLocationEnabled = manager.isGeoLocationEnabled

    fun getLocationController(): LocationController = locationController

    fun setGeoLocationEnabled(value: Boolean) {
        geoLocationEnabled = value
    }

    fun setLocation(info: LocationInfo) {
        // The resolved id is kept, not the id the info was asked with.
        homeId = info.getResolvedId()
    }

    fun apply() {
        // Nothing reaches the manager before this call; until then the choice is held only here.
        manager.setHome(homeId, geoLocationEnabled)
    }

    /**
     * The location selected earlier (for example by a launch intent), other than the home.
     */
    fun getSavedLocation(): SavedLocation? {
        val id = manager.getSelectedId() ?: return null
        // An id starting with "#" gives no saved location.
        return if (id.startsWith("#")) null else SavedLocation(id)
    }

    fun createIpLocationTask(): IpTask = IpTask()
}
