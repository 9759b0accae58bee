package action

import app.dog.Dog

/**
 * Lets the dog turn by flipping on the spot while it moves (true) or not (false), around a stand
 * and turn; finishes at once.
 */
class SetFlagAction(private val flipEnabled: Boolean) : Action() {
    override val name: String
        get() = "setFlag(flip=$flipEnabled)"

    /**
     * Owners that are not a Dog are left as they are; the action still finishes.
     */
    override fun enter() {
        (owner as? Dog)?.setFlipEnabled(flipEnabled)
        finish()
    }
}
