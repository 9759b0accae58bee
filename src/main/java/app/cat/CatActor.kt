package app.cat

import common.FloatRange
import geom.Vec2
import rs.core.event.Signal
import theme.Man

/**
 * A cat spot of the theme where a walker sits: who sits there, the bowl he drinks from, and the
 * spot's sit state.
 */
class CatActor(val position: Vec2, val drinkSource: DrinkSource?, val sitState: SitState?) {
    /** A bowl that holds a number of drinks. */
    class DrinkSource(private var level: Int) {
        fun getLevel(): Int? = level

        fun drink(man: Man) {
            // An empty bowl stays at 0, so the level never goes below 0.
            if (level > 0) level--
        }
    }

    /** Whether sitting at the spot is available and allowed, and for how long one sits (ms). */
    class SitState(val sitTimeRange: FloatRange) {
        val onStateChange = Signal()
        var available = true
            set(value) {
                // The signal fires on every set, even when the value does not change.
                field = value
                onStateChange.dispatch(this)
            }
        var allowed = true
            set(value) {
                // Dispatches on every set, as available does.
                field = value
                onStateChange.dispatch(this)
            }

        fun isAvailable(): Boolean = available

        fun isAllowed(): Boolean = allowed
    }

    var occupant: Man? = null
}
