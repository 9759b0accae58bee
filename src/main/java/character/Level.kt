package character

/**
 * The levels of the village a cat walks, front to back: the road, the tree, the bench, the
 * backyard; UNDEF before it has one.
 */
enum class Level {
    UNDEF,
    ROAD,
    TREE,
    BENCH,
    BACKYARD;

    /**
     * Throws past BACKYARD; previous() of ROAD is UNDEF, and of UNDEF throws.
     */
    fun next(): Level = values()[ordinal + 1]

    fun previous(): Level = values()[ordinal - 1]

    /** ROAD 0, TREE 1, BENCH 2, BACKYARD 3. */
    fun index(): Int = ordinal - 1
}
