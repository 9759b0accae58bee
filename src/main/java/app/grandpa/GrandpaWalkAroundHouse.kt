package app.grandpa

import action.MoveAction
import action.MoveAction.MoveType
import actors.ActorHandle

/**
 * Sets up a debug scene with inertia turned off, in which the grandpa walks between waypoints
 * around the house. onEnter loads the umbrella skeleton before setup spawns the actor, applies the
 * skeleton and seasonal skin, and queues a turn. Each time the queue drains, onQueueEmpty queues
 * the same ten moves again, so the walk repeats.
 */
class GrandpaWalkAroundHouse(controller: GrandpaDirector, actor: ActorHandle, flags: Int = 0) :
    GrandpaScene("grandpa_walk_around_house", controller, actor, flags) {
    override fun onEnter() {
        super.onEnter()
        loadUmbrella()
    }

    override fun setup() {
        spawn(2)
        addAction(SkelManSkin())
        addAction(DefaultSkin())
        addAction(TurnState(1))
    }

    override fun onQueueEmpty() {
        // Visits nodes 9, 12, 14, 15, 10, 11, 13, 20, 3 and 2 in this order. Reordering these
        // calls changes the path.
        addAction(
            MoveAction(9, MoveType.MOVE),
        )
        addAction(
            MoveAction(
                12,
                MoveType.MOVE,
            ),
        )
        addAction(
            MoveAction(
                14,
                MoveType.MOVE,
            ),
        )
        addAction(
            MoveAction(
                15,
                MoveType.MOVE,
            ),
        )
        addAction(MoveAction(10, MoveType.MOVE))
        addAction(
            MoveAction(
                11,
                MoveType.MOVE,
            ),
        )
        addAction(
            MoveAction(
                13,
                MoveType.MOVE,
            ),
        )
        addAction(
            MoveAction(
                20,
                MoveType.MOVE,
            ),
        )
        addAction(
            MoveAction(3, MoveType.MOVE),
        )
        addAction(
            MoveAction(2, MoveType.MOVE),
        )
    }

    init {
        movementMode = MovementMode.NO_INERTIA
        isDebugEnabled = true
    }
}
