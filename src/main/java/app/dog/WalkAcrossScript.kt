/*
 * Places the dog at offset 200 from node 1 and walks it to node 23 with the wait-cycle option on.
 * It then switches to run for the leg to node 24. Flipping is enabled and inertia is off, and idle
 * turns do nothing.
 */
package app.dog

import action.MoveAction
import action.SetModeAction
import character.SpineVillageActor
import actors.ActorHandle

class WalkAcrossScript(actor: ActorHandle) : Dog(actor) {
    init {
        setFlipEnabled(true)
        movementMode = SpineVillageActor.MovementMode.NO_INERTIA
    }

    override fun onIdle() {}

    override fun onStart() {
        initSpineActor()
        walkAcross()
    }

    private fun walkAcross() {
        moveSpeed = 1f
        updateDirection()
        setPositionToNode(1, 200f)
        execute(SetModeAction("walk"))
        var action = MoveAction(23, MoveAction.MoveType.MOVE)
        action.setWaitCycle(true)
        execute(action)
        execute(SetModeAction("run"))
        action = MoveAction(24, MoveAction.MoveType.MOVE)
        execute(action)
    }
}
