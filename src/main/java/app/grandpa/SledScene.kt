/*
 * Runs the grandpa sled ride: he enters from the left or right edge of the view and rides along a
 * restricted waypoint graph to the far end, where the scene ends. onInit detaches the pig skeleton
 * from the "sled" slot. onEnter loads the sled object and queues its idle and wave animations.
 * setup places the actor, queues the route and attaches the sled skeleton to the "pig" slot. The
 * walk animation is always the sled walk, slowed by the inverse of scale.
 */
package app.grandpa

import action.EndAction
import action.RouteAction
import color.ColorMath
import geom.Vec2
import mood.Mood
import rs.lib.mp.spine.SpineObject
import actors.ActorHandle

internal class SledScene(controller: GrandpaDirector, actor: ActorHandle, private val mood: Mood, flags: Int = 0) :
        GrandpaScene("grandpa_pig_sledding", controller, actor, flags) {
    /**
     * Inverse of scale, fixed at construction. For example, scale 2 gives 0.5.
     */
    private val speedFactor:Float = 1f/scale
    /**
     * Read fresh from the landscape scene on every access.
     */
    private val spine: SpineObject get() = landscapeScene.sled.spineObject
    private val sledAnimations: Array<String> = arrayOf("sled/walk")
    /**
     * The two route ends: start type 1 routes to 24 (first), start type 0 routes to 22 (last).
     */
    private val points: Array<Int> = arrayOf(24, 22)

    init {
        // Routing is limited to these seven nodes, so both route ends must stay in this list.
        waypointsSet = waypointsSet.subgraph(listOf(24, 5, 0, 23, 1, 21, 22))
    }

    override fun onEnter() {
        super.onEnter()
        val sled = landscapeScene.sled
        sled.load { _ ->
            if (landscapeScene.isDisposed) return@load
            landscapeScene.container.addChild(sled)
            landscapeScene.sled.visible = true
            spine.setPlaying(true)
            // Queues three idles (only the first passes false as the last argument), then a wave,
            // then an idle that loops.
            for (i in 0..2) spine.setAnimation(0, "sled/idle", false, i > 0)
            spine.setAnimation(0, "sled/wave", false, true)
            spine.setAnimation(0, "sled/idle", true, true)
        }
    }

    /**
     * For example, with walkFactor 1 and scale 2 the sled walk blends at 0.5.
     */
    override fun blendParam(name: String, defaultScale: Float): Float = if (name == sledAnimations[0]) walkFactor*speedFactor else super.blendParam(name, defaultScale)

    override fun onQueueEmpty() {
        // Once the route is done the scene ends without a walk home.
        addAction(EndAction())
    }

    override fun onInit() {
        super.onInit()
        // The pig attachment is taken off first so the sled skeleton can be attached on the pig
        // slot in setup.
        detachSkeletonFromSlot("pig", "sled")
    }

    override fun setup() {
        initSpineActor()
        addAction(SkelManSkin())
        addAction(DefaultSkin())
        val startType = seededRandom.nextInt(2)
        when (startType) {
            0 -> {
                val camPos0 = Vec2(0f, 0f)
                // Each pass snaps worldZ to the nearest waypoint's second coordinate and sets
                // screenX from the local x of screen point (0,0).
                repeat(5) {
                    val pos = Vec2(actor.worldX, actor.worldZ)
                    val p = waypointsSet.getNode(waypointsSet.findNearest(pos)).position
                    actor.worldZ = p.v[1]
                    actor.screenX = container.globalToLocal(camPos0).v[0]
                }
                // Starts 35 left of that point, facing direction 2, and routes to 22 with a
                // (100,0) offset.
                actor.worldX -= 35f
                direction = 2
                addAction(RouteAction(points.last(), (Vec2(100f, 0f)), true))
            }
            1 -> {
                // The mirror case uses the camera focus x, starts 35 right of it, faces direction
                // 1, and routes to 24 with a (-100,0) offset.
                val camPos1 = Vec2(landscapeView.camera.focus.x, 0f)
                repeat(5) {
                    val pos = Vec2(actor.worldX, actor.worldZ)
                    val p = waypointsSet.getNode(waypointsSet.findNearest(pos)).position
                    actor.worldZ = p.v[1]
                    actor.screenX = container.globalToLocal(camPos1).v[0]
                }
                actor.worldX += 35f
                direction = 1
                addAction(RouteAction(points.first(), (Vec2(-100f, 0f)), true))
            }
            else -> throw Exception("Unknown start type: $startType")
        }
        // Relies on onInit having already detached the pig skeleton from the "sled" slot.
        attachSkeletonToSlot("sled", "sled", 1f, 1f, 0f, 0f, 0f, -5f, 0f, 0f, false, "pig")
        spineObject.setSlotColorTransform("wite", ColorMath.fromAlpha(1f))
        spineObject.useCulling = false
    }

    /**
     * Ignores angle and direction, so the sled uses one walk animation everywhere.
     */
    override fun getWalkAnimation(angle: Float, toward: Boolean): String = sledAnimations[0]

    override fun getAnimationSpeed(track: Int, name: String): Float =
            if (sledAnimations.contains(name)) speedFactor else super.getAnimationSpeed(track, name)
}
