package creatures

import script.Script

/** Walks a creature to a target x at its speed, then finishes. */
open class EdgeScript(val creature: Creature) : Script() {
    private var targetX = 0f

    /** Cancelled before it got there. */
    val isDisposed: Boolean
        get() = isCancelled

    init {
        ticker = creature.landscapeView.context.ticker
    }

    fun setTargetX(value: Float) {
        targetX = value
    }

    override fun doTick(deltaMs: Long) {
        // World units moved this tick. For example, speedFactor 1 and 50 ms give 60 * 1 * 50 /
        // 1000 = 3 units.
        val step = SPEED * creature.context.speedFactor * deltaMs / 1000f
        val dx = targetX - creature.worldX
        // Direction is 1 when the target lies at a lower x, otherwise 2, including when dx is
        // zero.
        creature.direction = if (dx < 0) 1 else 2
        // Within one step of the target it snaps onto it and finishes, so it never overshoots.
        if (Math.abs(dx) <= step) {
            creature.worldX = targetX
            finish()
        } else {
            creature.worldX += Math.signum(dx) * step
        }
    }

    companion object {
        /** World units a second. */
        const val SPEED = 60f
    }
}
