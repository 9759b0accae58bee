package action

class StartMoveAction(private val isRunning: Boolean = false) : Action() {

    override val name = "startMove"

    override fun enter() {
        c.actor.setVisible(true)
        if (isRunning) c.run()
        // Plays the non-looping start clip of the current mode; update waits for it to end.
        c.playAnimation(0, c.animationBase + "/start", loop = false)
    }

    override fun update(dt: Float) {
        updateTrack(0, dt)
    }
}
