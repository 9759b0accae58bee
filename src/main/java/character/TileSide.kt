package character

/**
 * The side of the landscape tile the village is seen from.
 */
class TileSide(val facing: Facing) {
    /**
     * VillageLandscape sees its tile from SOUTH.
     */
    enum class Facing {
        NORTH, EAST, SOUTH, WEST
    }
}
