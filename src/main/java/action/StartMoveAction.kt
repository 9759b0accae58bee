/*
 * Shows the actor, optionally switches to running, plays the mode's non-looping start clip and
 * updates track 0 each frame.
 */
package action

class StartMoveAction(private val isRunning: Boolean = false) : Action() {

    override val name = "startMove"

    override fun enter() {
        owner.actor.setVisible(true)
        if (isRunning) owner.run()
        owner.playAnimation(0, owner.animationBase + "/start", loop = false)
    }

    override fun update(dt: Float) {
        updateTrack(0, dt)
    }
}
