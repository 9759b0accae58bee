package app.dog

import action.MoveAction
import action.SetModeAction
import character.SpineVillageActor
import geom.Vec2
import actors.ActorHandle

class RunInScript(actor: ActorHandle, private val delay: Long) : Dog(actor) {
    override fun onIdle() {
    }

    override fun doStart() {
        initSpineActor()
        val landscapeTarget = Vec2(0f, 0f)
        val globalPosition = waypointsSet.getNode(24).build()
        // Depth is taken from node 24's y.
        actor.worldZ = globalPosition.position[1]
        // Starts 40 units left of where the global origin maps into the landscape.
        actor.screenX = landscapeScene.globalToLocal(landscapeTarget, landscapeTarget).position[0] - 40
        moveSpeed = 2
        updateDirection()
        // Waits the given delay before running to node 22.
        waitMillis(delay)
        execute(SetModeAction("run"))
        execute(MoveAction(22, MoveAction.Mode.MOVE))
        movementMode = SpineVillageActor.MovementMode.NO_INERTIA
    }
}
