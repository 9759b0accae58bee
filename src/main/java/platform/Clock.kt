package platform

import android.os.SystemClock

/**
 * Wall clock time in ms, kept by the system clock that runs the app's ticker (Robolectric's
 * looper advances it too).
 */
object Clock {
    /**
     * Fixed once, so later wall-clock changes do not move now().
     */
    private val origin = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    fun now(): Long = origin + SystemClock.elapsedRealtime()
}
