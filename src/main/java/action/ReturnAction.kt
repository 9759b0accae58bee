/*
 * Idle step between commands. On entry, an empty queue is refilled through the ai callback, or
 * onQueueEmpty when there is none. The next command then starts unless the actor is in
 * BarrierState. A sticky instance replaces itself with a new sticky one on every update.
 */
package action

open class ReturnAction(private val isSticky: Boolean = false) : Action() {
    private val label = "thinking(isSticky=$isSticky)"

    override val name: String get() = label
    override fun enter() {
        if (stage.cmdQueue.isEmpty()) {
            val ai = stage.ai
            if (ai != null) ai.invoke(stage.spineActor) else stage.onQueueEmpty()
        }
        if (stage.cmdQueue.isNotEmpty() && stage.stateClass != BarrierState::class) {
            stage.nextCmd()
        }
    }

    override fun update(dt: Float) {
        if (isSticky) stage.setAction(ReturnAction(isSticky = true))
    }
}
