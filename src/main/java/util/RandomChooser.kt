package util

import kotlin.random.Random

/**
 * Seeded random choices: an index below n, a coin flip, or a weighted pick among (weight, value)
 * pairs.
 */
class RandomChooser(seed: Int, private val entries: Array<out Pair<Float, Int>> = emptyArray()) {
    private val random = Random(seed)

    /**
     * The seed is drawn at random, so choices differ between runs.
     */
    constructor(entries: Array<out Pair<Float, Int>>) : this(Random.nextInt(), entries)

    fun pick(n: Int): Int = random.nextInt(n)

    fun nextBoolean(): Boolean = random.nextBoolean()

    /**
     * Throws when built without entries.
     */
    fun choose(): Int = WeightedPicker(entries, random).pick()
}
