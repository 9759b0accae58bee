package location

import android.content.Context
import rs.core.event.Event

/**
 * The chosen locations, kept in the app's preferences: the home location, the selected one (an id,
 * or "#home") and whether the home follows the device's position (geo location).
 */
class LocationManager(context: Context) {
    private val prefs = context.getSharedPreferences("locations", Context.MODE_PRIVATE)
    @JvmField
    val onChange = Event<LocationManager>()
    /**
     * Null until a home is chosen.
     */
    private var homeId: String? = prefs.getString("home", null)
    private var selectedId: String? = prefs.getString("selected", null)
    var isGeoLocationEnabled = prefs.getBoolean("geo", false)
        private set

    fun getHomeId(): String? = homeId

    /**
     * With no selection, "#home" is returned only when a home is set, otherwise null.
     */
    fun getSelectedId(): String? = selectedId ?: homeId?.let { LocationIds.HOME }

    /**
     * "#home" stays "#home" when no home is set. Every other id passes through unchanged.
     */
    fun resolveId(id: String): String = if (id == LocationIds.HOME) homeId ?: id else id

    fun selectLocation(id: String) {
        selectedId = id
        save()
    }

    fun setHome(id: String?, geoLocationEnabled: Boolean) {
        homeId = id
        isGeoLocationEnabled = geoLocationEnabled
        save()
    }

    private fun save() {
        // apply writes in the background, so listeners are told before the write has necessarily
        // finished.
        prefs.edit().putString("home", homeId).putString("selected", selectedId).putBoolean("geo", isGeoLocationEnabled).apply()
        onChange.dispatch(this)
    }
}
