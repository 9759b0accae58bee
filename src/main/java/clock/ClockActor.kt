package clock

import java.util.Calendar
import platform.Clock
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.Ticker

/** A clock on the house front, as tall as the scene; its hands show the time of day. */
class ClockActor(name: String, height: Float) : Container(), Ticker.Listener {
    val hourHand = Quad()
    val minuteHand = Quad()

    init {
        this.name = name
        this.height = height
        addChild(hourHand)
        addChild(minuteHand)
        // Sets the hands once so they already show the time before the first tick.
        onTick(0)
    }

    /** Hand angles in radians, clockwise from twelve. */
    override fun onTick(deltaMs: Long) {
        // The time comes from Clock.now(), read in the device's default time zone.
        val now = Calendar.getInstance().apply { timeInMillis = Clock.now() }
        // Seconds are folded in so the minute hand moves smoothly. E.g. 3:15:30 gives 15.5
        // minutes, about 1.62 radians.
        val minutes = now.get(Calendar.MINUTE) + now.get(Calendar.SECOND) / 60f
        minuteHand.rotation = (minutes / 60f * 2 * Math.PI).toFloat()
        // Calendar.HOUR runs 0..11, so noon and midnight both point at twelve. At 3:15:30 the hour
        // hand is about 1.71 radians.
        hourHand.rotation = ((now.get(Calendar.HOUR) + minutes / 60f) / 12f * 2 * Math.PI).toFloat()
    }
}
