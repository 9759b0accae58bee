package timing

import building.Window
import kotlin.random.Random
import platform.SeedSource

/**
 * Lights a window and darkens it again, each after a random wait in the default timeouts
 * (Timeouts.getDefaults()), as the people inside come and go.
 */
class WindowListener(val window: Window) {
    private val random = Random(SeedSource.next())
    /**
     * Declared after random, which next() uses while initialising.
     */
    private var wait = next()

    private fun next(): Long {
        val range = Timeouts.getDefaults()
        return (range.start + random.nextFloat() * (range.end - range.start)).toLong()
    }

    fun tick(deltaMs: Long) {
        wait -= deltaMs
        if (wait > 0) return
        // Toggles once per expiry; time past zero is not carried into the next wait.
        window.isLit = !window.isLit
        wait = next()
    }
}
