/*
 * Shows the actor, applies walk() or run() for those names, otherwise stores the name as animation
 * base, then finishes.
 */
package action

class SetModeAction(private val mode: String) : Action() {

    override val name = "setMode($mode)"

    override fun enter() {
        owner.actor.setVisible(true)
        if (mode == "walk") {
            owner.walk()
        } else if (mode == "run") {
            owner.run()
        } else {
            owner.animationBase = mode
        }
        finish()
    }
}
