/*
 * On start the dog sits; each idle turn then queues ScratchCommand(0) and pauses 0–999 ms.
 */
package app.dog

import action.WaitAction as Pause
import action.PlayAnimationAction
import actors.ActorHandle
import kotlin.random.Random

class SeatedScript(actor: ActorHandle) : Dog(actor) {
    override fun onIdle() {
        execute(ScratchCommand(0))
        execute(Pause(Random.nextInt(1000)))
    }

    override fun onStart() {
        initSpineActor()
        execute(PlayAnimationAction("idle/seat_default"))
    }
}
