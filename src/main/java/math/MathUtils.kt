package math

import geom.Vec2
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/**
 * Interpolation and easing helpers.
 */
object MathUtils {
    fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value

    /** Where x lies from a to b, clamped to 0..1; a may be greater than b. */
    fun inverseLerp(x: Float, a: Float, b: Float): Float = if (a == b) (if (x >= b) 1f else 0f) else clamp((x - a) / (b - a), 0f, 1f)

    /** Hermite step of x from e0 to e1; e0 may be greater than e1 (a falling step). */
    fun smoothstep(x: Float, e0: Float, e1: Float): Float {
        val t = inverseLerp(x, e0, e1)
        // 3t² − 2t³ is flat at both ends; t = 0.5 gives 0.5.
        return t * t * (3f - 2f * t)
    }

    /** Where value lies from min to max, not clamped. */
    fun normalize(value: Float, min: Float, max: Float): Float = (value - min) / (max - min)

    fun interpolate(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /** Progress of t from start to end, clamped to 0..1. */
    fun progress(t: Float, end: Float, start: Float): Float = inverseLerp(t, start, end)

    /** A pulse over a..b: 0 outside, rising to 1 in the middle and back to 0. */
    fun fadeInOut(a: Float, b: Float, t: Float): Float = if (t <= a || t >= b) 0f else sin(PI * (t - a) / (b - a)).toFloat()

    /** Angle interpolation (radians) along the shorter way from a to b. */
    fun slerp(a: Float, b: Float, t: Float): Float {
        // % keeps the sign of b − a; the folds then bring d within ±π. E.g. a=0.1, b=6.2: d=6.1
        // becomes about −0.18.
        var d = (b - a) % (2 * PI).toFloat()
        if (d > PI) d -= (2 * PI).toFloat()
        if (d < -PI) d += (2 * PI).toFloat()
        return a + d * t
    }

    /** The value moved at random by up to variance either way, and not below min. */
    fun vary(value: Float, variance: Float, min: Float): Float = maxOf(min, value + (Random.nextFloat() * 2f - 1f) * variance)

    /** Area under the segment from p0 to p1. */
    fun integrate(p0: Vec2, p1: Vec2): Float = (p1.v[0] - p0.v[0]) * (p0.v[1] + p1.v[1]) / 2f

    /** Rises linearly from 0 at x = 0 to max at x = duration, then stays. */
    fun ramp(x: Float, duration: Float, max: Float): Float = clamp(x / duration, 0f, 1f) * max
}
