package action

typealias FinishAction = EndAction

/**
 * The last action of a script: ends the actor's script.
 */
class EndAction : Action() {
    override val name = "end"

    override fun enter() {
        // Ends the owner's whole script on entry, not just this action.
        owner.finish()
    }
}
