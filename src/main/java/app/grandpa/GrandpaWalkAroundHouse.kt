package app.grandpa

import action.MoveAction
import action.MoveAction.MoveType
import actors.ActorHandle

class GrandpaWalkAroundHouse(controller: HorseScene, actor: ActorHandle, index: Int = 0) :
    GrandpaScene("grandpa_walk_around_house", controller, actor, index) {
    override fun onEnter() {
        super.onEnter()
        playUmbrellaAnimation()
    }

    override fun setup() {
        spawn(2)
        addScript(SkelManSkin())
        addScript(DefaultSkin())
        addScript(TurnState(1))
    }

    /**
     * Waypoints are visited in this listed order, not numeric order, ending at 3 then 2.
     */
    override fun onQueueEmpty() {
        addScript(
            MoveAction(9, MoveType.MOVE),
        )
        addScript(
            MoveAction(
                12,
                MoveType.MOVE,
            ),
        )
        addScript(
            MoveAction(
                14,
                MoveType.MOVE,
            ),
        )
        addScript(
            MoveAction(
                15,
                MoveType.MOVE,
            ),
        )
        addScript(MoveAction(10, MoveType.MOVE))
        addScript(
            MoveAction(
                11,
                MoveType.MOVE,
            ),
        )
        addScript(
            MoveAction(
                13,
                MoveType.MOVE,
            ),
        )
        addScript(
            MoveAction(
                20,
                MoveType.MOVE,
            ),
        )
        addScript(
            MoveAction(3, MoveType.MOVE),
        )
        addScript(
            MoveAction(2, MoveType.MOVE),
        )
    }

    init {
        // Without inertia, the short legs around the house stop and turn without overshoot.
        movementMode = MovementMode.NO_INERTIA
        isDebugEnabled = true
    }
}
