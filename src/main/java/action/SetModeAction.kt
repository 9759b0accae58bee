package action

class SetModeAction(private val mode: String) : Action() {

    override val name = "setMode($mode)"

    override fun enter() {
        c.actor.setVisible(true)
        // Only "walk" and "run" have dedicated switches; any other name becomes the animation base
        // directly.
        if (mode == "walk") {
            c.walk()
        } else if (mode == "run") {
            c.run()
        } else {
            c.animationBase = mode
        }
        finish()
    }
}
