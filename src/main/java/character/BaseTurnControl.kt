package character

import nav.Direction

/**
 * A spot at a waypoint where a walker turns: the node, the level it belongs to, the offset from the
 * node that the walker stops at (x and depth, from the boundaries; mirrored spots take x on the
 * side the walker comes from), the turns it may take after, and how it approaches.
 */
open class BaseTurnControl(private val turnEntityIndex: Int) {
    private var level = Level.UNDEF
    /**
     * The first value is the x offset and the second is depth; setBoundaries must pass at least
     * two.
     */
    private var boundaries = arrayOf(0f, 0f)
    private var turnIndices = arrayOf(1)
    private var duration = 0f
    private var priority = 0
    private var enabled = false
    private var mirrored = false

    fun getTurnEntityIndex(): Int = turnEntityIndex

    fun getLevel(): Level = level

    fun attachLevel(value: Level) {
        level = value
    }

    /**
     * A mirrored spot's x takes the sign opposite Direction.sign(rotation). An unmirrored spot
     * always uses boundaries[0].
     */
    fun getOffsetX(rotation: Int): Float = if (mirrored) -Direction.sign(rotation) * boundaries[0] else boundaries[0]

    fun getOffsetY(): Float = boundaries[1]

    /** A walker coming toward a mirrored spot's far side walks past it and turns back. */
    fun isDirectApproach(rotation: Int): Boolean = !mirrored || rotation == 1

    /** Only an enabled spot is stopped at exactly. */
    fun isExact(): Boolean = enabled

    fun isTurnInPlace(): Boolean = mirrored

    /**
     * This shares the flag with isExact, so enabling a spot makes it both exact and turn-enabled.
     */
    fun isTurnActionEnabled(): Boolean = enabled

    fun getTurnIndices(): Array<Int> = turnIndices

    fun setTurnIndices(value: Array<Int>) {
        turnIndices = value
    }

    fun setBoundaries(value: Array<Float>) {
        boundaries = value
    }

    fun setDuration(value: Float) {
        duration = value
    }

    fun setPriority(value: Int) {
        priority = value
    }

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun setMirrored(value: Boolean) {
        mirrored = value
    }
}
