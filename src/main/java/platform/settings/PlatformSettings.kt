package platform.settings

import android.content.Context
import app.host.HostApplication

/**
 * What the device offers: a location service, and a compact (phone-sized) screen.
 */
object PlatformSettings {
    fun isLocationAllowed(): Boolean = HostApplication.instance.getSystemService(Context.LOCATION_SERVICE) != null

    /**
     * Compact below a 600dp smallest width, which does not change with rotation.
     */
    fun isCompactLayout(): Boolean = HostApplication.instance.resources.configuration.smallestScreenWidthDp < 600
}
