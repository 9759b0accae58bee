/*
 * Pairs a location with a Moment and a Clock on the main looper that ticks that moment once a
 * second while running. Moment.tick only dispatches while live. dispose stops the clock and
 * removes every onChange listener.
 */
package moment

import android.os.Handler
import android.os.Looper
import location.Location

/**
 * The moment of a location, with the clock that moves a live moment on each second while running.
 */
class MomentModel(@JvmField val location: Location, val name: String) {
    class Clock(private val moment: Moment) {
        private val handler = Handler(Looper.getMainLooper())
        private val tick = object : Runnable {
            override fun run() {
                moment.tick()
                // Reposts itself, so one start gives a tick each 1000 ms until removeCallbacks
                // cancels it.
                handler.postDelayed(this, 1000L)
            }
        }
        var isRunning = false
            private set

        fun setRunning(value: Boolean) {
            if (value == isRunning) return
            isRunning = value
            // Removing first keeps at most one pending tick.
            handler.removeCallbacks(tick)
            if (value) handler.postDelayed(tick, 1000L)
        }
    }

    @JvmField
    val moment = Moment()
    @JvmField
    val clock = Clock(moment)

    fun dispose() {
        clock.setRunning(false)
        moment.onChange.removeAll()
    }
}
