package nav

import kotlin.random.Random

/**
 * Facing directions of the actors: 1 faces negative image x (left), 2 positive image x (right).
 */
object Direction {
    /**
     * Any value other than 2 counts as 1.
     */
    fun sign(direction: Int): Int = if (direction == 2) 1 else -1

    fun opposite(direction: Int): Int = if (direction == 2) 1 else 2

    /**
     * A dx of 0 faces 1.
     */
    fun fromDelta(dx: Float): Int = if (dx > 0f) 2 else 1

    fun fromSign(sign: Int): Int = if (sign > 0) 2 else 1

    fun toIndex(direction: Int): Int = if (direction == 2) 2 else 1

    fun nameOf(direction: Int): String = if (direction == 2) "right" else "left"

    /**
     * The upper bound is exclusive, so this gives 1 or 2.
     */
    fun random(): Int = Random.nextInt(1, 3)
}
