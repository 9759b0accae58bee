package timing

import building.Window
import kotlin.random.Random

/**
 * Lights a window and darkens it again, each after a random wait in the default timeouts
 * (Timeouts.getDefaults()), as the people inside come and go.
 */
class WindowListener(val window: Window) {
    private var wait = next()

    private fun next(): Long {
        val range = Timeouts.getDefaults()
        return (range.start + Random.nextFloat() * (range.end - range.start)).toLong()
    }

    fun tick(deltaMs: Long) {
        wait -= deltaMs
        if (wait > 0) return
        window.isLit = !window.isLit
        wait = next()
    }
}
