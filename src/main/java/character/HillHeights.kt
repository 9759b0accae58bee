package character

/**
 * The heights the village's hill layers are raised by, back to front.
 */
object HillHeights {
    /**
     * Four offsets, one per hill layer, back to front: 120 down to 0.
     */
    private val offsets = listOf(120f, 80f, 40f, 0f)

    fun offsets(): List<Float> = offsets
}
