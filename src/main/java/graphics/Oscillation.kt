package graphics

import kotlin.math.PI
import kotlin.math.sin

/** Periodic values for glows and pulses. */
object Oscillation {
    /** A sine wave of the given period and amplitude at time t. */
    fun wave(t: Float, period: Float, amp: Float): Float = amp * sin(2f * PI.toFloat() * t / period)
}
