package action

/**
 * Turns the actor to face left (true) or right (false) on the spot, and finishes at once.
 */
class FaceAction(private val left: Boolean) : Action() {
    override val name: String
        get() = "face(left=$left)"

    override fun enter() {
        // Direction code 1 faces left and 2 faces right; the turn is applied at once.
        owner.direction = if (left) 1 else 2
        owner.updateDirection()
        finish()
    }
}
