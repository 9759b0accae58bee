package yo.lib.mp.model.options

/**
 * Developer options: the debug mode and the map server that overrides the remote one.
 */
object DebugOptions {
    var isDebugMode = false
    private var mapServerName: String? = null

    fun getMapServerName(): String? = mapServerName

    fun setMapServerName(value: String?) {
        mapServerName = value
    }
}
