package scenes

import app.grandma.GrandmaBench
import app.scene.PairedScene
import character.SpineVillageActor

/**
 * Grandma on the bench follows her partner's lead (grandpa asleep beside her): she dozes off too,
 * sleeps a while and wakes; the scene ends when she has played her clips.
 */
class SecondaryScene(val partner: SpineVillageActor, private val owner: GrandmaBench, val mode: PairedScene.StartMode) : PairedScene() {
    override fun start() {
        // Queues one BenchAction per index of GrandmaBench.SLEEP, in that order, on the owner.
        for (index in GrandmaBench.SLEEP) owner.addAction(owner.BenchAction(index))
    }
}
