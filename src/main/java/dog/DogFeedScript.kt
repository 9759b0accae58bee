package dog

import action.MoveAction
import action.PlayAnimationAction
import action.SetModeAction
import actors.ActorHandle
import app.dog.Dog

/**
 * Autumn: while grandma milks the cow at the pasture (node 42), the dog walks over from the road
 * and sits by them, waiting to be fed.
 */
class DogFeedScript(actor: ActorHandle) : Dog(actor) {
    /**
     * Overridden empty, so this script does nothing when idle.
     */
    override fun onIdle() {}

    override fun onStart() {
        initSpineActor()
        actor.visible = true
        // The walk starts at node 24. Node 42 is the pasture.
        setPositionToNode(24, 0f)
        updateDirection()
        execute(SetModeAction("walk"))
        execute(MoveAction(42, MoveAction.MoveType.MOVE))
        execute(PlayAnimationAction("idle/seat_default"))
    }
}
