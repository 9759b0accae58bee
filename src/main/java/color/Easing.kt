package color

import kotlin.math.PI
import kotlin.math.sin

/** Curves for light: a smooth ease and a flame's flicker. */
object Easing {
    /** Smooth 0..1 ease of a 0..1 value. */
    fun ease(t: Float): Float {
        // Input outside 0..1 is clamped first, so the result stays in 0..1.
        val x = t.coerceIn(0f, 1f)
        // Smoothstep, flat at both ends: 0.25 gives 0.15625 and 0.5 stays 0.5.
        return x * x * (3f - 2f * x)
    }

    /** 1 less a flicker of the given amplitude at the given frequency (Hz) at time t (s). */
    fun flicker(t: Float, freq: Float, amp: Float): Float =
        1f - amp * (0.5f + 0.25f * sin(2f * PI.toFloat() * freq * t) + 0.25f * sin(5.3f * PI.toFloat() * freq * t))
}
