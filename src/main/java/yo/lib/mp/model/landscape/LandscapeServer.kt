package yo.lib.mp.model.landscape

import java.io.File
import platform.ContextHolder

/**
 * The landscape server's client: landscapes it downloads are cached in the app's cache folder.
 */
object LandscapeServer {
    /**
     * Under cacheDir, so the system may delete these files when space runs low.
     */
    fun getCachePath(): String = File(ContextHolder.getInstance().getContext().cacheDir, "landscapes").path
}
