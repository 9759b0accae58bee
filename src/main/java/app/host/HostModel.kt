/*
 * Makes one location named "main" with its options enabled. That single object is shared by the
 * currentLocation supplier and the moment model, and a location model is built over the same
 * manager.
 */
package app.host

import android.content.Context
import java.util.function.Supplier
import location.Location
import location.Locations
import location.model.LocationModel
import moment.MomentModel

/**
 * The app's model: the location choice, the current (selected) location and its moment.
 */
class HostModel(context: Context, locations: Locations) {
    private val locationModel = LocationModel(context, locations.getManager())
    private val location = Location(locations.getManager(), "main").apply { options.enabled = true }
    @JvmField
    val currentLocation = Supplier { location }
    @JvmField
    val momentModel = MomentModel(location, "Main moment model")

    fun getLocationModel(): LocationModel = locationModel
}
