/*
 * Sets up a debug scene that fixes the home-entry pose to 2. It places the actor 20 units in x and
 * 2 units in z from waypoint 29, then queues one offset move of 100 units in x. onQueueEmpty adds
 * nothing, so after that move the scene queues no further actions.
 */
package app.grandpa

import action.MoveAction
import action.MoveAction.MoveType
import actors.ActorHandle
import geom.Vec2
import mood.Mood

class GrandpaTestbedScene
constructor (
    controller: GrandpaDirector,
    actor: ActorHandle,
    mood: Mood,
    variant: Int
) : GrandpaScene("grandpa_testbed", controller, actor, 1) {
    private var phase = 1


    override val defaultPose: Int
        get() = 2

    override fun onQueueEmpty() {

    }

    override fun setup() {
        initSpineActor()

        addAction(SkelManSkin())


        val d = waypointsSet.node(29).position()
        actor.worldX = d.toArray()[0] + 20f
        actor.worldZ = d.toArray()[1] + 2f

        addAction(MoveAction(23, MoveType.MOVE_OFFSET).apply {
            setOffset(Vec2(100f, 0f))
        })
    }

    init {
        isDebugEnabled = true
    }


}
