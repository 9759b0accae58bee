package action

/**
 * Leaves the spot where the actor stood: it sets off walking the way it faces, and its script
 * goes on from there (the dog's bench routine then idles its way back past the bench).
 */
class LeaveAction : Action() {
    override val name = "leave"

    override fun enter() {
        owner.actor.isVisible = true
        // The walk clip starts on track 0, and the action finishes without waiting for it.
        owner.playAnimation(0, owner.getWalkAnimation(0f, true))
        finish()
    }
}
