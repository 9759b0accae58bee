package theme

import app.cat.CatActor
import geom.Vec2

/**
 * The theme's ways out: a man leaving a spot walks to the exit nearest to it.
 */
class RouteGraph(private val exits: List<Vec2>) {
    /**
     * The exit nearest the spot; with no exits, the man's own position.
     */
    fun findTarget(man: Man, spot: CatActor): Vec2 =
        exits.minByOrNull { it.minus(spot.position).length() } ?: man.position

    fun buildPath(spot: CatActor, target: Vec2): List<Vec2> = listOf(spot.position, target)
}
