package util

import kotlin.random.Random

/**
 * Picks one value from (weight, value) pairs, each with a chance in proportion to its weight.
 */
class WeightedPicker<T>(private val entries: Array<out Pair<Float, T>>, private val random: Random = Random.Default) {

    constructor(entries: List<Pair<Float, T>>) : this(entries.toTypedArray())

    fun pickOrNull(): T? {
        if (entries.isEmpty()) return null
        // Weights 1 and 3: r below 1 picks the first, 1 up to 4 the second.
        var r = random.nextFloat() * entries.sumOf { it.first.toDouble() }.toFloat()
        for (entry in entries) {
            r -= entry.first
            if (r < 0f) return entry.second
        }
        // Reached when rounding leaves r at zero or above, as with all-zero weights.
        return entries.last().second
    }

    fun pick(): T = pickOrNull() ?: throw IllegalStateException("No entries to pick from")
}
