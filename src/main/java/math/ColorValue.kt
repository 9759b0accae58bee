package math

import geom.Transform

/**
 * A colour as channels r, g, b, a.
 */
class ColorValue(r: Float, g: Float, b: Float, a: Float) {
    private val channels = floatArrayOf(r, g, b, a)

    /**
     * Takes r, g, b from rgb.v[0], v[1], v[2].
     */
    constructor(rgb: Transform, a: Float) : this(rgb.v[0], rgb.v[1], rgb.v[2], a)

    /**
     * Returns the array itself, so writes to it change the colour.
     */
    fun getChannels(): FloatArray = channels
}
