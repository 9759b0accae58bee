package character

import actors.ActorHandle
import geom.Vec2
import java.util.WeakHashMap
import landscape.LandscapeView
import map.WaypointGraph
import rs.lib.mp.spine.SpineObject
import kotlin.math.abs

/**
 * The village as its characters meet it: the actors by name in the village's container (grandma
 * is the owner of the yard, the apple tree holds the cat's slot, grandpa shakes the tree), the
 * screen's edges, the road and waypoints, the bench spots and the milk in grandma's bowl. One
 * for each landscape view.
 */
class LandscapeScene private constructor(private val view: LandscapeView) {
    /** The tree as the cat's host: its scale, and where a slot of its skeleton is in the world. */
    inner class Host(private val handle: ActorHandle) {
        fun getScale(): Float = handle.scale

        /**
         * The bone position is in skeleton space, so it is scaled before the actor's world
         * position is added. E.g. bone (10, -20) at scale 0.5 on an actor at (100, 300) gives
         * (105, 290).
         */
        fun getSlotPosition(slot: String): Vec2 =
            Vec2(handle.worldX, handle.worldY).plus(handle.spineObject.getBonePosition(slot, 0f).times(handle.scale))
    }

    /** A way along waypoints; the point of it nearest to a given one. */
    class Route(private val points: List<Vec2>) {
        /**
         * Projects p onto each segment and keeps the nearest projection. An empty route throws at
         * first(), and a one-point route returns that point.
         */
        fun findNearest(p: Vec2): Vec2 {
            var best = points.first()
            for (i in 0 until points.size - 1) {
                val a = points[i]
                val ab = points[i + 1].minus(a)
                // Clamping t keeps the projection on the segment. E.g. a (0, 0), b (10, 0), p (4,
                // 3) gives t 0.4 and q (4, 0).
                val t = (p.minus(a).dot(ab) / ab.dot(ab)).coerceIn(0f, 1f)
                val q = a.plus(ab.times(t))
                if (q.minus(p).length() < best.minus(p).length()) best = q
            }
            return best
        }
    }

    /** What the village's effects manager tells: whether an effect (a sticky event) is on. */
    inner class EffectManager {
        /**
         * Sticky events are read as flags on the village's event bus.
         */
        fun hasEffect(name: String): Boolean = eventBus.hasFlag(name)
    }

    /**
     * The bowl effects share this milk state, so both read one level.
     */
    val milkState = MilkState()
    private val effectsController = MilkBowlEffects(milkState)
    private val benchSpots = BenchSpots(view.eventBus)

    val eventBus get() = view.eventBus

    /** Grandma, whose yard it is. */
    val ownerActor: ActorHandle
        get() = actor("grandma")

    /**
     * Throws if the container holds no actor by that name.
     */
    private fun actor(name: String): ActorHandle = checkNotNull(view.container.getChildByName(name) as? ActorHandle)

    private fun tree(): ActorHandle? = view.container.getChildByName("tree_spn") as? ActorHandle

    /**
     * Throws until the tree is in the container, while getHostSpineObject returns null instead.
     */
    fun getHostActor(): Host = Host(checkNotNull(tree()))

    fun getHostSpineObject(): SpineObject? = tree()?.spineObject

    fun getShakerActor(): SpineObject? = (view.container.getChildByName("grandpa") as? ActorHandle)?.spineObject

    fun getStage() = view.stage

    /**
     * The left edge is fixed at 0 and the right edge at the stage width.
     */
    fun getScreenLeftX(): Float = 0f

    fun getScreenRightX(): Float = view.stage.width

    fun getWaypoints(): WaypointGraph = view.graph

    fun getBenchSpots(): BenchSpots = benchSpots

    fun getEffectsController(): MilkBowlEffects = effectsController

    fun getEffectManager(): EffectManager = EffectManager()

    fun getRoadId(): Int = ROAD_ID

    /** The road from the left edge of the screen to the right. */
    fun getRoute(id: Int): Route = Route(view.graph.path(ROAD_START, ROAD_END).map { view.graph.getNode(it).position })

    /** The nearest road node ahead of a point, facing a direction, within a distance; -1 if none. */
    fun findNodeAhead(pos: Vec2, dir: Int, dist: Float): Int {
        // Multiplying by the direction's sign makes nodes ahead give a positive dx, whichever way
        // the walker faces.
        val sign = nav.Direction.sign(dir)
        // Only road nodes count. A node at pos itself is not ahead, but one exactly dist away is.
        // E.g. pos x 100, facing forward, dist 50: a node at 150 counts, one at 151 does not.
        return view.graph.path(ROAD_START, ROAD_END)
            .filter { val dx = (view.graph.getNode(it).position.x - pos.x) * sign; dx > 0f && dx <= dist }
            .minByOrNull { abs(view.graph.getNode(it).position.x - pos.x) } ?: -1
    }

    companion object {
        private const val ROAD_ID = 0
        private const val ROAD_START = 24
        private const val ROAD_END = 22
        private val scenes = WeakHashMap<LandscapeView, LandscapeScene>()

        /**
         * One scene per view: the first call makes it, and later calls return the same one.
         */
        fun of(view: LandscapeView): LandscapeScene = scenes.getOrPut(view) { LandscapeScene(view) }
    }
}
