/*
 * Builds and owns one LocationManager from the given context.
 */
package location

import android.content.Context

/**
 * The app's locations service.
 */
class Locations(context: Context) {
    private val manager = LocationManager(context)

    fun getManager(): LocationManager = manager
}
