package device

/**
 * What this device and store offer the app.
 */
object Capabilities {
    /**
     * Fixed to GOOGLE, and every check below returns true.
     */
    val store = StoreType.GOOGLE

    fun isAlarmSupported(): Boolean = true

    fun isPurchaseSupported(): Boolean = true

    fun isRadarSupported(): Boolean = true

    fun isShareSupported(): Boolean = true

    fun isWallpaperSupported(): Boolean = true

    fun isRatingSupported(): Boolean = true
}
