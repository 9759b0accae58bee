package village.creature

import rs.lib.mp.pixi.Quad

/** A bird on the street (placeholder: one solid shape): it hops and chirps as it goes. */
class StreetBird(ctx: StreetCreatureContext) : StreetCreature(ctx) {
    private var sinceHop = 0L

    init {
        name = "bird"
        width = 20f
        height = 20f
        sounds = arrayOf("bird_chirp_1", "bird_chirp_2", "bird_chirp_3")
        content = Quad()
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        // super.tick may dispose the bird; it then neither hops nor chirps.
        if (isDisposed) return
        sinceHop += dt
        if (sinceHop < HOP_MS) return
        // Reset to zero, so hops fall at least HOP_MS apart rather than on a fixed beat.
        sinceHop = 0
        startBounce()
        playSound()
    }

    companion object {
        const val HOP_MS = 1000L
    }
}
