package random

import kotlin.random.Random

/**
 * Random picks from ranges, arrays and lists.
 */
object RandomHelper {
    /**
     * max itself is never returned; min may be.
     */
    fun randomFloat(min: Float, max: Float): Float = min + (max - min) * Random.nextFloat()

    /** From min to max, both included. */
    fun randomInt(min: Int, max: Int): Int = Random.nextInt(min, max + 1)

    /**
     * An empty array throws IllegalArgumentException. The same holds for the picks below.
     */
    fun randomIndex(array: Array<*>): Int = Random.nextInt(array.size)

    fun <T> pick(array: Array<T>): T = array[randomIndex(array)]

    fun <T> pick(list: List<T>): T = list[Random.nextInt(list.size)]

    fun pick(array: IntArray): Int = array[Random.nextInt(array.size)]
}
