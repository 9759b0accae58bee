package color

/**
 * Colour values.
 */
object Colors {
    /** 0xRRGGBB from channels in 0..1. */
    fun rgbToInt(r: Float, g: Float, b: Float): Int =
        ((r * 255f + 0.5f).toInt() shl 16) or ((g * 255f + 0.5f).toInt() shl 8) or (b * 255f + 0.5f).toInt()
}
