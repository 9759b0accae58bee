/*
 * Places the dog at node 24's depth and 40 units left of the container's local origin. It waits
 * delay, then runs at speed 2 to node 22 without inertia. Idle turns do nothing.
 */
package app.dog

import action.MoveAction
import action.SetModeAction
import character.SpineVillageActor
import geom.Vec2
import actors.ActorHandle

class RunInScript(actor: ActorHandle, private val delay: Long) : Dog(actor) {
    override fun onIdle() {
    }

    override fun onStart() {
        initSpineActor()
        val origin = Vec2(0f, 0f)
        val nodePosition = waypointsSet.getNode(24).position
        actor.worldZ = nodePosition.position[1]
        actor.screenX = container.globalToLocal(origin, origin).position[0] - 40
        moveSpeed = 2f
        updateDirection()
        waitMillis(delay)
        execute(SetModeAction("run"))
        execute(MoveAction(22, MoveAction.MoveType.MOVE))
        movementMode = SpineVillageActor.MovementMode.NO_INERTIA
    }
}
