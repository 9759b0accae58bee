package yo.lib.mp.model

/**
 * The store pages of the app.
 */
object StoreUtil {
    /**
     * A market: URI opens the store app rather than a web page.
     */
    fun getUnlimitedStorePageUrl(): String = "market://details?id=com.example.app.unlimited"
}
