package action

/**
 * Walks off the screen the way the actor faces, then ends its script.
 */
class LeaveAction : Action() {
    override val name = "leave"

    override fun enter() {
        c.actor.isVisible = true
        c.playAnimation(0, c.getWalkAnimation(0f, true))
    }

    override fun update(dt: Float) {
        val x = c.actor.screenX
        if (x < 0f || x > c.villageLandscape.viewport.width) {
            c.finish()
            return
        }
        runUntil(dt) { false }
    }
}
