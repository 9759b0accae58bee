// Small working replacement of the maker's core library (rs.core): a timer that ticks every delay
// on the Android main looper (so Robolectric's clock drives it), repeatCount times (0 = without
// end), then finishes.
package rs.core.task

import android.os.Handler
import android.os.Looper
import rs.core.event.Event

open class Timer(var delay: Long, var repeatCount: Int = 0) {
    /** Each tick sends the timer itself. */
    @JvmField
    val onTick = Event<Timer>()
    private val handler = Handler(Looper.getMainLooper())
    private var onFinishCallback: ((TimerEvent) -> Unit)? = null
    var currentCount = 0
        private set
    var isRunning = false
        private set
    private val tick = Runnable {
        currentCount++
        onTick.dispatch(this)
        if (repeatCount > 0 && currentCount >= repeatCount) {
            isRunning = false
            onFinishCallback?.invoke(TimerEvent(this))
        } else if (isRunning) {
            schedule()
        }
    }

    private fun schedule() {
        handler.postDelayed(tick, delay)
    }

    fun start() {
        if (isRunning) return
        if (repeatCount > 0 && currentCount >= repeatCount) currentCount = 0
        isRunning = true
        schedule()
    }

    fun stop() {
        isRunning = false
        handler.removeCallbacks(tick)
    }

    fun reset() {
        stop()
        currentCount = 0
    }

    fun dispose() {
        reset()
        onTick.removeAll()
        onFinishCallback = null
    }

    fun setOnFinishCallbackFun(callback: (TimerEvent) -> Unit) {
        onFinishCallback = callback
    }
}
