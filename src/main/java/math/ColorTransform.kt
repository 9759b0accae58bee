package math

/**
 * Channel multipliers r, g, b, a.
 */
class ColorTransform(r: Float, g: Float, b: Float, a: Float) {
    /**
     * Indexes 0..3 are r, g, b, a. The array's entries can still be written.
     */
    val values = floatArrayOf(r, g, b, a)
}
