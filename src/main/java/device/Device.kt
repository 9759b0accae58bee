package device

import android.os.Build

/**
 * Checks of what the running Android version offers.
 */
object Device {
    /**
     * Whether the device offers storage folders (the system folder picker, API 21).
     */
    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= 21
}
