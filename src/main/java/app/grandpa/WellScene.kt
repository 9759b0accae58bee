/*
 * Runs the grandpa well trip: he comes out of home, or spawns if flag 1 is set, goes exactly to
 * node 33, takes water, walks to node 2, idles, goes home and ends. The whole script is queued in
 * setup. TakeWaterAction drives the well's own spine animation in step with his track 0 until that
 * track completes. Overrides choose well-specific home tracks, transition delays and bucket walk
 * animations by angle.
 */
package app.grandpa

import action.Action
import action.EndAction
import action.IdleAction
import action.RouteAction
import geom.Vec2
import rs.lib.mp.spine.SpineObject
import actors.ActorHandle

internal class WellScene(controller: GrandpaDirector, actor: ActorHandle, flags: Int = 0) :
        GrandpaScene("grandpa_well", controller, actor, flags) {

    /**
     * Looked up by the name "well_spn" in the container on every access.
     */
    private val wellActor: ActorHandle get() = container.getChildByName("well_spn") as ActorHandle

    private val wellSpine: SpineObject get() = wellActor.spineObject

    init {
        setHomeOutMargin(0f)
    }

    /**
     * Any well animation whose name contains "walk" blends at walkFactor times walkSpeed.
     */
    override fun blendParam(name: String, defaultScale: Float): Float =
            if (name.startsWith("well/") && "walk" in name) walkFactor*walkSpeed else super.blendParam(name, defaultScale)

    override fun getHomeInTrack(pose: Int): Pair<String, String> = Pair("well/home_in_45", "open_home_in_well")

    override fun getHomeOutTrack(closeUp: Boolean): Pair<String, String> {
        // Direction is forced to 1 before the track is returned. require throws
        // IllegalArgumentException when closeUp is false.
        direction = 1
        updateDirectionStatic()
        require(closeUp)
        return Pair(if (closeUp) "well/home_out" else "", "open_home_out")
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        return when {
            // home_out starts with no delay, and home_in_45 waits .25.
            next.endsWith("home_out") -> 0f
            next.endsWith("home_in_45") -> .25f
            else -> super.getTransitionDelay(cur, next)
        }
    }

    /**
     * Deliberately empty: the whole script is queued in setup, so idling adds nothing.
     */
    override fun onQueueEmpty() {
    }

    override fun setup() {
        addAction(SkelManSkin())
        addAction(DefaultSkin())
        // With flag 1 he spawns at the well facing direction 1. Otherwise he comes out of home and
        // routes exactly onto node 33.
        if (hasFlag(1)) {
            direction = 1
            updateDirectionStatic()
            spawn(33)
        } else {
            addHomeOutSpawn(1)
            addAction(RouteAction(33).apply { setExact(true) })
        }
        // Water is taken only after reaching node 33, since the queue runs in order.
        addAction(TakeWaterAction())
        addAction(RouteAction(2))
        addAction(IdleAction())
        addAction(HomeInState())
        addAction(EndAction())
    }

    /**
     * Pose is always 0.
     */
    override val defaultPose: Int get() = 0

    override fun getWalkAnimation(angle: Float, toward: Boolean): String {
        return when {
            // Angles under 20 use a straight walk and others a diagonal. For example, angle 10
            // walking away gives "well/walk_empty_bucket", and angle 30 toward gives
            // "well/diagonal_walk_45".
            animationBase == "walk" -> "well/walk_empty_bucket".let { r ->
                if (toward) {
                    // The full bucket walk is used only under 20 degrees, walking toward, not facing
                    // direction 1.
                    if (angle < 20) { if (direction != 1) "well/walk_full_bucket" else r } else "well/diagonal_walk_45"
                } else if (angle < 20) r else "well/diagonal_walk_from_45"
            }
            else -> super.getWalkAnimation(angle, toward)
        }
    }

    inner class TakeWaterAction : Action() {
        private val name_ = "takeWater"

        override val name: String get() = name_

        override fun enter() {
            // Both animations start in the same step so their times can be matched in update.
            playAnimation(0, "well/take_water", false)
            wellSpine.setAnimation(0, "animation", false, false)
            val position = Vec2(0f)
            // Copies the two components of position into velocity indices 0 and 2.
            velocity.getValues()[0] = position.v[0]
            velocity.getValues()[2] = position.v[1]
        }

        override fun update(dt: Float) {
            val e = trackAnimations[0]
            val track = wellSpine.state.getCurrent(0)
            // Each update sets the well's track 0 time to grandpa's track 0 time so the two stay
            // matched.
            if (e != null && track != null) track.trackTime = e.trackTime
            // The action finishes when grandpa's track 0 is gone or complete.
            if (e == null || e.isComplete) finish()
        }
    }

}
