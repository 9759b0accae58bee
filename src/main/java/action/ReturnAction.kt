package action

open class ReturnAction(private val isSticky: Boolean = false) : Action() {
    private val label = "thinking(isSticky=$isSticky)"

    override val name: String get() = label
    override fun enter() {
        if (c.cmdQueue.isEmpty()) {
            val display = c.ai
            if (display != null) display.invoke(c.spineActor) else c.runSpeed()
        }
        // The queue is tested again after the step above. Actors in BarrierState are not reset
        // here.
        if (c.cmdQueue.isNotEmpty() && c.stateClass != BarrierState::class) {
            c.resetToLastCmd()
        }
    }

    override fun update(dt: Float) {
        // A sticky action replaces itself on every update, so enter runs again each time.
        if (isSticky) c.setAction(ReturnAction(isSticky = true))
    }
}
