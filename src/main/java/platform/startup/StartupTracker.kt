package platform.startup

import android.os.SystemClock
import android.util.Log

/**
 * Logs the time of a startup step since the app's process started.
 */
object StartupTracker {
    /**
     * Taken when this object is first used, so marks count from then.
     */
    private val start = SystemClock.elapsedRealtime()

    fun mark() {
        Log.i("StartupTracker", "mark: ${SystemClock.elapsedRealtime() - start} ms")
    }
}
