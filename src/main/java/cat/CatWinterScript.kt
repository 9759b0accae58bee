package cat

import action.MoveAction
import action.SetModeAction
import actors.ActorHandle
import app.cat.actor.CatActorBase

/**
 * Winter: the cat comes out from under the apple tree (node 8) and walks through the snow to the
 * house door (node 2).
 */
class CatWinterScript(actor: ActorHandle) : CatActorBase(actor) {
    /**
     * Left empty, so once the cat reaches the door nothing more is queued.
     */
    override fun onQueueEmpty() {
    }

    override fun doStart() {
        super.doStart()
        initSpineActor()
        val start = waypointsSet.getNode(8).position.copy()
        // The node's 2D position maps onto the world's x and z.
        glActor.setWorldX(start.getXy()[0])
        glActor.setWorldZ(start.getXy()[1])
        glActor.setVisible(true)
        addAction(SetModeAction("walk"))
        // Walk mode is queued before the move, so the cat walks to node 2.
        addAction(MoveAction(2, MoveAction.MoveType.MOVE))
    }
}
