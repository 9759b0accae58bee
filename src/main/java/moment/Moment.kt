package moment

import android.os.SystemClock
import java.util.TimeZone
import rs.core.event.Event

/**
 * The moment shown: the present while live, otherwise a fixed local date and time. The present
 * moves with the system's elapsed-time clock.
 */
class Moment {
    @JvmField
    val onChange = Event<Moment>()
    var isLive = true
        private set
    private var fixedTime = 0L
    /**
     * Fixed once, so wall-clock changes after creation do not move a live moment.
     */
    private val wallBase = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    /** Epoch milliseconds of the moment. */
    fun getTime(): Long = if (isLive) wallBase + SystemClock.elapsedRealtime() else fixedTime

    /** Milliseconds of the moment in the local time zone. */
    fun getLocalTime(): Long = getTime().let { it + TimeZone.getDefault().getOffset(it) }

    /** Fixes the moment at a local time, in epoch milliseconds of the local time zone. */
    fun setLocalTime(localTime: Long) {
        fixedTime = localTime - TimeZone.getDefault().getOffset(localTime)
        // Fixing the moment ends live ticking until a new Moment is made; nothing here sets isLive
        // back.
        isLive = false
        onChange.dispatch(this)
    }

    fun tick() {
        // A fixed moment stays quiet on ticks.
        if (isLive) onChange.dispatch(this)
    }
}
