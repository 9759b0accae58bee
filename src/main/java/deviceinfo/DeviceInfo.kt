/*
 * Builds one log line naming the device's maker, model and SDK level, plus its screen size in
 * pixels and density, from the app context.
 */
package deviceinfo

import android.os.Build
import platform.ContextHolder

/**
 * The device, as one text for the log.
 */
object DeviceInfo {
    fun describe(): String {
        val metrics = ContextHolder.getInstance().getContext().resources.displayMetrics
        return "device: ${Build.MANUFACTURER} ${Build.MODEL}, sdk=${Build.VERSION.SDK_INT}, " +
            "screen=${metrics.widthPixels}x${metrics.heightPixels}, density=${metrics.density}"
    }
}
