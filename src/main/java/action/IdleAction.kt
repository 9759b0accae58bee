package action

/**
 * Stands idle for one step, then hands over to ReturnAction; the actor's first state.
 */
class IdleAction : Action() {
    override val name = "idle"

    override fun update(dt: Float) {
        // Finishes on its first update, so the idle lasts a single step.
        finish()
    }
}
