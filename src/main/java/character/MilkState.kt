package character

import geom.Vec2

/**
 * The milk in grandma's bowl by the house: its level (1 full, 0 empty) and whether a cat is
 * drinking from it.
 */
class MilkState {
    /**
     * Nothing here keeps level within 0..1, so whoever writes it must.
     */
    var level = 0f
    var isInUse = false

    companion object {
        /** Where a drinker stands from the bowl's waypoint (2). */
        val drinkOffset = Vec2(60f, 20f)
    }
}
