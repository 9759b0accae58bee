package script

/**
 * Waits the given time on its ticker, then finishes.
 */
open class DelayScript(val delay: Long) : Script() {
    private var elapsed = 0L

    override fun doTick(deltaMs: Long) {
        elapsed += deltaMs
        // Time adds up across ticks; a delay of 0 finishes on the first tick.
        if (elapsed >= delay) finish()
    }
}
