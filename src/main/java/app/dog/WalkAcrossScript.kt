package app.dog

import action.MoveAction
import action.SetModeAction
import character.SpineVillageActor
import actors.ActorHandle

class WalkAcrossScript(actor: ActorHandle) : Dog(actor) {
    init {
        // Set in init, before doStart queues the moves.
        setFlipEnabled(true)
        movementMode = SpineVillageActor.MovementMode.NO_INERTIA
    }

    override fun onIdle() {}

    override fun doStart() {
        initSpineActor()
        walkAcross()
    }

    private fun walkAcross() {
        moveSpeed = 1
        updateDirection()
        // Starts 200 units from node 1.
        setPositionToNodeStatic(1, 200f)
        execute(SetModeAction("walk"))
        var action = MoveAction(23, MoveAction.Mode.MOVE)
        // The walk to node 23 waits for a full cycle before the switch to running.
        action.waitCycle = true
        execute(action)
        // The final leg to node 24 is run.
        execute(SetModeAction("run"))
        action = MoveAction(24, MoveAction.Mode.MOVE)
        execute(action)
    }
}
