/*
 * Keeps the dog digging: it is spawned and shown on start, then each idle turn plays the dig
 * animation and pauses 0–999 ms.
 */
package app.dog

import action.WaitAction as Pause
import action.PlayAnimationAction
import actors.ActorHandle
import kotlin.random.Random

class DiggingScript(actor: ActorHandle) : Dog(actor) {
    override fun onIdle() {
        execute(PlayAnimationAction("idle/digs", true))
        execute(Pause(Random.nextInt(1000)))
    }

    override fun onStart() {
        spawn(1)
        actor.isVisible = true
    }
}
