/*
 * Makes the grandma come out of the house, or appear outside with flag 1, walk to waypoint 8 and
 * then keep routing to random waypoints from a fixed pool. Once elapsedTime is over 60 she routes
 * to the home door, goes in and ends.
 */
package app.grandma

import action.EndAction
import action.IdleAction
import action.RouteAction
import character.CharacterActor
import character.HomeDoor
import actors.ActorHandle
import app.grandma.GrandmaController as SceneController

class GrandmaWander constructor(controller: SceneController, actor: ActorHandle, startFlags: Int = 0): GrandmaActor("grandma_wander", controller, actor, startFlags) {

    // route pool
    private val wanderPoses = arrayOf(
        15,
        11,
        34,
        8,
        5,
        1,
        18,
        9,
    )

    override fun onQueueEmpty() {
        when {
            // This is checked only when the queue is empty, so any route in progress finishes
            // first.
            elapsedTime > 60f -> {
                addCmd(RouteAction(HomeDoor.DOOR_NODE))
                addCmd(IdleAction())
                addCmd(HomeInState())
                addCmd(EndAction())
            }
            else -> addCmd(RouteAction(wanderPoses.random()))
        }
    }

    override fun onStart() {
        addCmd(SkinAction())
        if (hasFlag(1)) {
            initSpineActor()
        } else {
            addHomeOutSpawn(1)
        }
        // The first route always goes to waypoint 8, whether she spawned with flag 1 or came out of
        // the house.
        addCmd(RouteAction(8))
        super.onStart()
    }

    companion object
}
