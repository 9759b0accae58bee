package color

import math.ColorTransform
import math.ColorValue

/**
 * Colour transforms as float arrays of eight: multipliers r, g, b, a, then offsets r, g, b, a.
 */
object ColorMath {
    /** Colour unchanged, alpha multiplied by the given value. */
    fun fromAlpha(alpha: Float): FloatArray = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)

    /** Colour multiplied by the brightness, alpha unchanged. */
    fun brightnessTransform(brightness: Float): FloatArray = floatArrayOf(brightness, brightness, brightness, 1f, 0f, 0f, 0f, 0f)

    fun copy(src: FloatArray): FloatArray = src.copyOf()

    /**
     * Writes into dst and returns it; copyInto throws if dst is shorter than src.
     */
    fun copy(src: FloatArray, dst: FloatArray): FloatArray {
        src.copyInto(dst)
        return dst
    }

    /** A new transform with each channel (multiplier and offset) multiplied by the given one. */
    fun multiply(src: FloatArray, by: ColorTransform): FloatArray {
        // Each offset is scaled by the same channel as its multiplier, so by.values needs at least
        // four entries.
        val result = src.copyOf()
        for (i in 0 until 4) {
            result[i] *= by.values[i]
            result[i + 4] *= by.values[i]
        }
        return result
    }

    /** A new transform with the multipliers scaled by the colour's channels. */
    fun tint(src: FloatArray, color: ColorValue): FloatArray {
        val result = src.copyOf()
        // Only the multipliers change; the offsets are left as they are.
        for (i in 0 until 4) result[i] *= color.getChannels()[i]
        return result
    }

    /** Tints the transform in place toward the colour (0xRRGGBB) by blend, and returns it. */
    fun tint(ct: FloatArray, color: Int, blend: Float): FloatArray {
        // Only r, g and b change; alpha keeps its multiplier. Blend 0 leaves a channel as it is,
        // and 1 multiplies it by the colour. E.g. channel 0x80 at blend 0.5 gives a factor of
        // about 0.75.
        for (i in 0 until 3) {
            val channel = ((color shr (16 - 8 * i)) and 0xFF) / 255f
            ct[i] *= 1f + (channel - 1f) * blend
        }
        return ct
    }

    fun tint(color: Int): FloatArray = tint(fromAlpha(1f), color, 1f)

    /**
     * Linear per entry: t 0 gives a and t 1 gives b. b must be at least as long as a.
     */
    fun mix(a: FloatArray, b: FloatArray, t: Float): FloatArray = FloatArray(a.size) { a[it] + (b[it] - a[it]) * t }
}
