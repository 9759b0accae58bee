package app.scene

import app.grandma.GrandmaBench
import character.SpineVillageActor

/**
 * Grandma on the bench wakes her partner (grandpa asleep beside her), playing her wake-up clips
 * in their order; the scene ends when she has played them.
 */
class OrderedScene(val partner: SpineVillageActor, private val owner: GrandmaBench, val mode: PairedScene.StartMode) : PairedScene() {
    override fun start() {
        // Every wake-up index is queued at once, in WAKE_UP order.
        for (index in GrandmaBench.WAKE_UP) owner.addAction(owner.BenchAction(index))
    }
}
