package randomutil

import common.FloatRange
import kotlin.random.Random

/** A random value from the range's start (inclusive) to its end. */
fun randomIn(range: FloatRange): Float = range.start + (range.end - range.start) * Random.nextFloat()
