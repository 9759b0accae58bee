package action

/**
 * Switches running on or off and finishes at once.
 */
class RunModeAction(private val isRunning: Boolean) : Action() {
    override val name: String
        get() = "runMode($isRunning)"

    override fun enter() {
        // Finishes on entry; the new pace applies to the actions queued after it.
        if (isRunning) owner.run() else owner.walk()
        finish()
    }
}
