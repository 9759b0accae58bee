package yo.lib.mp.model.options

import platform.BuildFlags

/**
 * Developer options: the debug mode (on in a debug build) and the map server that overrides the remote one.
 */
object DebugOptions {
    /**
     * Only the starting value follows the build; it can be changed at runtime.
     */
    var isDebugMode = BuildFlags.debug
    /**
     * Null means the remote map server is used.
     */
    private var mapServerName: String? = null

    fun getMapServerName(): String? = mapServerName

    fun setMapServerName(value: String?) {
        mapServerName = value
    }
}
