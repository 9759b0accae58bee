/*
 * Straight-line distance between two points; (0,0) to (3,4) gives 5.
 */
package util

import kotlin.math.sqrt

/**
 * Distances.
 */
object MathUtil {
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = x2 - x1
        val dy = y2 - y1
        return sqrt(dx * dx + dy * dy)
    }
}
