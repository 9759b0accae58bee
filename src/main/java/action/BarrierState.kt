/*
 * Holds each actor in the visited set until all of them sit in this state, then advances every
 * other actor's command and finishes itself.
 */
package action

class BarrierState : Action() {
    private val label = "Barrier"

    override val name: String get() = label
    override fun enter() {}
    override fun update(dt: Float) {
        for (actor in stage.visitedSet) {
            if (actor.stateClass != BarrierState::class)
                return
        }
        for (actor in stage.visitedSet) {
            if (actor != stage) {
                actor.nextCmd()
            }
        }

        finish()
    }
}
