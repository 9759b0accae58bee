package lighting

import landscape.LandscapeContext

/**
 * Lights a colour transform (r, g, b, a multipliers, then offsets) for something at the given
 * distance: the ambient light darkens the ground and the actors ("light" is self-lit and keeps its
 * colour), then the colour filter tints the result.
 */
fun LandscapeContext.applyLight(colorTransform: FloatArray, distance: Float, kind: String) {
    val intensity = if (kind == "light") 1f else light.ambient.getIntensity().toFloat()
    val filter = colorFilter.getColor()
    for (i in 0..2) {
        var k = intensity
        // Channel i reads the filter's red, green, then blue byte. For example, 0x808080 roughly
        // halves each channel.
        if (filter >= 0) k *= ((filter shr (16 - 8 * i)) and 0xFF) / 255f
        // Only entries 0 to 2 change, so alpha and the offsets keep their values.
        colorTransform[i] = colorTransform[i] * k
    }
}
