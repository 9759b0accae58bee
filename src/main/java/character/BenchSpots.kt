package character

import events.EventBus
import geom.Vec2

/**
 * The bench by the house (waypoint 34): occupied while grandma or grandpa sits on it (their sticky
 * events), free while no one is in the spot beside it.
 */
class BenchSpots(private val eventBus: EventBus) {
    fun isOccupied(): Boolean = eventBus.hasFlag("grandma_bench") || eventBus.hasFlag("grandpa_bench")

    /**
     * Being free depends only on the coffee flag, not on who sits on the bench.
     */
    fun isFree(): Boolean = !eventBus.hasFlag("grandma_coffee")

    enum class Spot(private val x: Float, private val z: Float) {
        BENCH(0f, 40f);

        fun get(): Vec2 = Vec2(x, z)
    }

    companion object {
        val BENCH = Spot.BENCH
    }
}
