/*
 * Drives a pasture cow character. On start it places the cow according to startType and queues
 * movement or grazing-step actions; planNext then keeps refilling the queue with random routes or
 * step cycles until elapsedTime passes 180, when the cow routes to waypoint 32 and ends. Track 0
 * carries walking and step animations, while tracks 1 and 2 layer tail or idle clips and grass
 * pinching, timed by the two TrackState entries in stepTimers. playAnimation arms or stops those
 * timers whenever the track 0 entry changes, and update and the step actions fire them. Milk
 * events interrupt the queue and hold planning off until the finish event sends the cow toward
 * waypoint 31.
 */
package village.cow

import action.Action
import action.EndAction
import action.MoveAction
import action.StandAction
import action.ReturnAction
import action.RouteAction
import action.StopMoveCommand
import action.WaitAction
import actors.ActorHandle
import character.LandscapeScene
import character.LocomotionScript
import geom.Transform
import map.WaypointGraph
import events.EventBus
import app.grandma.GrandmaMilkCow
import geom.Vec2
import platform.BuildFlags
import platform.Clock
import rs.core.log
import rs.lib.mp.spine.SpineTrackEntry
import util.WeightedPicker
import kotlin.random.Random

class CowActor(actor: ActorHandle, private val startType: Int) : LocomotionScript("cow", actor), EventBus.EventListener {
    /**
     * Set by the cow_init_milk event and cleared by cow_finish_milk; while true, planNext queues
     * nothing, so the cow keeps whatever the milking handler queued.
     */
    private var milking = false
    /**
     * Only the value "far_graze" changes behaviour: it selects the far start in doStart, stops
     * planNext from adding actions and makes the view visible at the end of doStart.
     */
    var startAnimation: String?
    private val stepTimers: Array<TrackState>
    /**
     * The blocks below are referenced by index everywhere else, so reordering them changes which
     * clip each step, grass or tail call plays.
     */
    private val animNames: Array<String>

    init {
        stepTimers = arrayOf(TrackState(0f, 0L), TrackState(0f, 0L))
        animNames = arrayOf(
            // 0
            "pasture/default_1_step",

            // 1
            "pasture/default_2_step",

            // 2
            "pasture/default_head_pinching_grass",

            // 3
            "idle/head_moo",

            // 4
            "idle/head_up",

            // 5
            "idle/tail_1",

            // 6
            "idle/tail_2",

            // 7
            "idle/tail_3",

            // 8
            "idle/tail_4"
        )

        // Also copied into animSpeed in doStart and halved by blendParam for the two step clips.
        walkFactor = 100f
        inertiaFactor = 1.333f
        angleTolerance = 4f
        startAnimation = null


        // Routing is restricted to the pasture waypoints plus waypoint 25, which onMilkEvent
        // treats as a special milking target.
        waypointsSet = pasture.waypoints.subset(pasture.waypointIds + 25)
    }


    /**
     * Mutable timer for one idle track: delay length in seconds and the Clock time in milliseconds
     * when it was last armed or played.
     */
    class TrackState(var duration: Float, var lastUsed: Long)

    /**
     * Arms the timer for the given track number, not array index, as if it fired one second ago
     * with no delay. With no current entry on that track, the next updateSteps(2) sees 1 − 0 > 0
     * and plays it at once.
     */
    private fun resetStepTimer(index: Int) {
        val stepRec = stepTimers[index - 1]
        stepRec.lastUsed = Clock.now() - 1000
        stepRec.duration = 0f
    }

    // 0: arm the timers of the idle tracks, 1: stop the idle tracks, 2: play idle tracks whose delay has passed
    private fun updateSteps(index: Int) {
        when (index) {
            0 -> {
                if (stepTimers[0].lastUsed == 0L) {
                    stepTimers[0].lastUsed = Clock.now()
                    // Adds a whole number of seconds to 8: nextFloat is in [0, 1), so the result
                    // is 8 to 11. For example 0.6 gives 8 + (4 × 0.6).toInt() = 10.
                    stepTimers[0].duration = idleRange.start + ((idleRange.endInclusive - idleRange.start) * seededRandom.nextFloat()).toInt()
                }
                if (stepTimers[1].lastUsed == 0L) {
                    stepTimers[1].lastUsed = Clock.now()
                    // From 1 up to, but not including, 3 seconds.
                    stepTimers[1].duration = (1f + (Random.nextFloat() * 2f))
                }
            }

            1 -> {
                for (i in stepTimers.indices) {
                    // Fades the layer out over 0.2 and disarms it, so mode 2 skips it until mode 0
                    // arms it again.
                    stopAnimation(i + 1, 0.2f)
                    stepTimers[i].lastUsed = 0
                }
            }

            2 -> {
                val now = Clock.now()
                for (i in stepTimers.indices) {
                    val trackIndex = i + 1
                    val trackState = stepTimers[i]
                    if (trackState.lastUsed == 0L) continue
                    val trackEntry = trackAnimations()[trackIndex]
                    val trackEntryDuration = if (trackEntry == null) 0f else trackEntry.animationEnd - trackEntry.animationStart
                    // The delay only starts once the current clip has had time to finish. For
                    // example, 10 s since lastUsed with a 2 s clip gives 8, which is ≤ a 9 s
                    // duration, so the track waits.
                    if (((now - trackState.lastUsed) * 0.001f) - trackEntryDuration <= trackState.duration) continue
                    when (trackIndex) {
                        1 -> {
                            // One of four tail clips or walk/stay, played once and not looped; the
                            // next delay is then re-rolled to 8–11 s.
                            val list = listOf(animNames[5], animNames[6], animNames[7], animNames[8], "walk/stay")
                            playAnimation(trackIndex, list.random(), false, false)
                            trackState.duration = idleRange.start + ((idleRange.endInclusive - idleRange.start) * seededRandom.nextFloat()).toInt()
                        }

                        2 -> {
                            val entryName = trackNames()[0]
                            // Grass pinching is layered only while track 0 shows a step clip or
                            // walk/stay. The delay is re-rolled either way, so the track is
                            // checked again 2–4 s later.
                            if (entryName == animNames[0] || entryName == animNames[1] || entryName == "walk/stay") {
                                playAnimation(trackIndex, animNames[2], true, false)
                            }
                            trackState.duration = 2 * Random.nextFloat() + 2
                        }

                        else -> continue
                    }
                    // Reached only by tracks 1 and 2 after they were handled; other indices
                    // continue earlier.
                    trackState.lastUsed = Clock.now()
                }
            }
        }
    }

    override fun blendParam(name: String, t: Float): Float {

        // For the two step clips the parameter is walkFactor × 0.5 (50 with the value set in init)
        // during the first 80% of t, and 0 after that.
        if (listOf(animNames[0], animNames[1]).contains(name)) {
            return if (t < 0.8f) {
                walkFactor * 0.5f
            } else {
                0f
            }
        }
        return super.blendParam(name, t)
    }

    override fun playAnimation(index: Int, name: String, loop: Boolean, useDefaultMix: Boolean, awaitCompletion: Boolean, priority: Float, timeScale: Float): SpineTrackEntry? {
        val prevAnimation = trackAnimations()[0]

        // The track 0 entry is read before the call, because super replaces it; the comparison
        // below detects a real clip change.
        val result = super.playAnimation(index, name, loop, useDefaultMix, awaitCompletion, priority, timeScale)

        if (index == 0 && prevAnimation != trackAnimations()[0]) {
            // Walking, standing or stepping on track 0 arms the idle layers; any other clip stops
            // them, so tails and grass never play over it.
            if (listOf("walk/default", "walk/stay", animNames[0], animNames[1]).contains(trackNames()[0])) {
                updateSteps(0)
            } else {
                updateSteps(1)
            }
        }
        return result
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Order matters: these specific walk/default pairs must win over the generic walk/turn and
        // idle rules further down.
        if (cur == "walk/default" && next == "walk/turn") {
            return 0.2f
        }
        if (cur == "walk/default" && next == "walk/end") {
            return 0.1f
        }
        if (cur == animNames[2] || next == animNames[2]) {
            return 0.8f
        }
        if (cur == "walk/default" && next.startsWith("idle/")) {
            return 0.25f
        }
        if (next == animNames[0]) {
            return 0.2f
        }
        if (next == "walk/turn") {
            return 0.35f
        }
        return super.getTransitionTime(cur, next)
    }

    override fun reset() {
        // Unsubscribes before super.reset so milk events stop reaching a cow being torn down, then
        // clears both idle layers.
        playerState.unsubscribe(this)
        super.reset()
        updateSteps(1)
    }

    override fun doStart() {
        // Kept hidden while placed; only the far_graze start makes it visible at the end of this
        // method.
        view.setVisible(false)
        animSpeed = walkFactor
        initSpineActor()
        when (startType) {
            0 -> {
                if (startAnimation == "far_graze") {
                    // Height comes from the first pasture waypoint, 3.
                    view.setWorldZ(waypointsSet.getPoint(pasture.waypointIds.first()).position.values[1])
                    view.worldX = 700f
                    direction = 1
                    updateDirection()
                    addAction(SlowWalkScript())
                    // Five step cycles spaced 5 s apart, about 20 s of waiting, then planNext adds
                    // nothing for far_graze.
                    for (i in 0 until 5) {
                        addAction(Step1Script())
                        addAction(WaitAction(5000))
                        addAction(Step2Script())
                        addAction(WaitAction(5000))
                    }
                } else {
                    direction = 1
                    updateDirection()
                    view.setWorldZ(waypointsSet.getPoint(pasture.waypointIds.first()).position.values[1])
                    // Starts just beyond the right screen edge, facing direction 1.
                    view.screenX = pasture.rightEdgeX + view.screenWidth / 2
                    var pickPoint = 39
                    // Walks the ids in list order and keeps the last one whose x is below the
                    // cow's x, stopping at the first that reaches it. If the very first id already
                    // reaches it, 39 is used.
                    for (point in pasture.waypointIds) {
                        if (waypointsSet.getPoint(point).position.values[0] >= view.worldX) {
                            break
                        }
                        pickPoint = point
                    }
                    addAction(MoveAction(pickPoint, MoveAction.MoveType.MOVE))
                    addAction(SlowWalkScript())
                }
            }
            1 -> {
                direction = 2
                updateDirection()
                view.setWorldZ(waypointsSet.getPoint(pasture.waypointIds.first()).position.values[1])
                // Mirror of type 0: starts beyond the left edge and scans the ids from the end,
                // defaulting to 31.
                view.screenX = pasture.leftEdgeX - view.screenWidth / 2

                var pickPoint = 31
                for (point in pasture.waypointIds.reversed()) {
                    if (waypointsSet.getPoint(point).position.values[0] <= view.worldX) {
                        break
                    }
                    pickPoint = point
                }
                addAction(MoveAction(pickPoint, MoveAction.MoveType.MOVE))
                addAction(SlowWalkScript())
            }

            2 -> {
                // Starts 150 units left of waypoint 11 and routes to waypoint 42.
                view.setWorldPositionXZ(waypointsSet.getPoint(11).position)
                view.worldX -= 150f
                direction = 2
                updateDirection()
                addAction(RouteAction(42))
            }

            else -> {
                // Only start types 0, 1 and 2 exist; WanderController picks from exactly these.
                throw IllegalArgumentException("Unknown start type: $startType")
            }
        }
        super.doStart()
        updateDirection()
        // Subscribed after placement; reset undoes both subscriptions.
        playerState.subscribe("cow_init_milk", this)
        playerState.subscribe("cow_finish_milk", this)
        if (startAnimation == "far_graze") {
            view.setVisible(true)
        }
    }

    override fun update(dt: Long) {
        super.update(dt)
        // dt arrives in milliseconds; the force step takes seconds.
        val tt = dt * 0.001f
        if (currentCmd is WaitAction) {
            // While waiting, applies a zero XZ force with factor 6 over the frame's seconds, then
            // advances the idle layers.
            applyForceXZ(Vec2(0f), 6f, tt)
            updateSteps(2)
        }
        // Moving or standing also advances the idle layers.
        if (stateClass == MoveAction::class || currentCmd is StandAction) {
            updateSteps(2)
        }
    }

    override fun planNext() {
        if (startAnimation == "far_graze") return
        if (milking) {
            return
        }
        // After 180 the cow leaves: it turns to direction 2 if needed, routes to 32 and ends.
        if (elapsedTime > 180) {
            if (direction == 1) {
                addAction(TurnAction(2))
            }
            addAction(RouteAction(32))
            addAction(EndAction())
            return
        }
        val list = arrayOf(Pair(2f, 0), Pair(1f, 1))

        // Chooses 0 or 1 from pairs carrying 2f and 1f.
        val v = WeightedPicker(list).pick()

        when (v) {
            0 -> {
                var curNode = waypointsSet.findNearest(worldPosition, pasture.waypointIds.toSet())

                var toPoint = curNode

                // pick a random waypoint other than the nearest one
                while (toPoint == curNode) {
                    // Retries until the pick differs from the nearest node. The list has 15 ids,
                    // so the loop ends.
                    toPoint = pasture.waypointIds.random()
                }
                addAction(RouteAction(toPoint))
                addAction(StopMoveCommand())
            }
            1 -> {
                for (i in 0 until 7) {
                    addAction(Step1Script())
                    // nextInt's upper bound is exclusive: 2000 to 9999 ms.
                    addAction(WaitAction(seededRandom.nextInt(2000, 10000)))
                    addAction(Step2Script())
                    addAction(WaitAction(seededRandom.nextInt(2000, 10000)))
                }
                // Ends the grazing bout with a head-up clip on track 2.
                addAction(PastureStopScript())
            }
        }
    }


    inner class PastureStopScript : Action() {
        private val actionName = "walkPastureStop"


        override val name: String get() {
            return actionName
        }

        override fun update(dt: Float) {
            // Finishes once track 2's clip ends.
            finishWhenTrackEnds(2, dt)
        }

        override fun start() {
            playAnimation(2, animNames[4], false)
        }
    }

    inner class SlowWalkScript : Action() {
        private val actionName = "setSlowWalk"


        override val name: String get() {
            return actionName
        }

        override fun start() {
            walkSpeed = 0.6f
            if (trackNames()[0] == "walk/default") {
                // Speeds up or slows the walk already playing right away; otherwise the new speed
                // would only apply to the next walk clip.
                trackAnimations()[0]?.timeScale = getBaseSpeedMultiplier() * walkSpeed
            }
            // Completes at once, so the queue moves straight to the next action.
            finish()
        }
    }

    inner class Step1Script : Action() {
        private val actionName = "walkStep1"


        override val name: String get() {
            return actionName
        }

        override fun update(dt: Float) {
            finishWhenTrackEnds(0, dt)
            updateSteps(2)
        }

        override fun start() {
            playAnimation(0, animNames[0], false)
            // Arms track 2 so grass pinching can start during this step.
            resetStepTimer(2)
        }
    }

    inner class Step2Script : Action() {
        private val actionName = "walkStep2"


        override val name: String get() {
            return actionName
        }

        override fun update(dt: Float) {
            // Unlike Step1Script, Step2Script does not re-arm track 2; it relies on the timer left
            // from the previous step.
            finishWhenTrackEnds(0, dt)

            updateSteps(2)
        }

        override fun start() {
            playAnimation(0, animNames[1], false)
        }
    }


    override fun onEvent(e: Any) {
        // Expects only EventBus.Event values; anything else fails the cast.
        onMilkEvent(e as EventBus.Event)
    }

    fun onMilkEvent(e: EventBus.Event) {
        if (isDebugEnabled) {
            log("===" + view.name + ".onEvent(" + e.name + ")")
        }
        when (e.name) {
            "cow_init_milk" -> {
                // Bit 1 of the event value selects an instant placement at the milking spot
                // instead of walking there.
                val code = e.value.toUInt()
                val grandma = e.sender as GrandmaMilkCow
                milking = true
                removeCmd()
                // place the cow at the milking spot right away
                if ((code and 1u) != 0u) {
                    // Uses the full waypoint graph, not the pasture subset, so any milkTarget id
                    // resolves.
                    view.setWorldPositionXZ(pasture.waypoints.getPoint(grandma.milkTarget).position.plus(grandma.milkOffset))
                    stopMotion()
                    direction = 2
                    updateDirection()
                    addAction(StandAction(true))
                    addReturnAction(ReturnAction())
                } else {
                    // Stands 60 units left of the offset spot, or right of it for targets 25 and
                    // 42.
                    var xOffset = -60f
                    if(grandma.milkTarget == 25 || grandma.milkTarget == 42) {
                        xOffset = 60f
                    }
                    val offset = Vec2(grandma.milkOffset.values[0] + xOffset, grandma.milkOffset.values[1])
                    if (grandma.milkTarget == 25) {
                        // Target 25 is reached by first jumping to waypoint 11 shifted by (−190,
                        // −100) and moving from there.
                        view.setWorldPositionXZ(waypointsSet.getPoint(11).position.plus(Vec2(-190f, -100f)))
                        direction = 2
                        updateDirection()
                        addAction(MoveAction(grandma.milkTarget, offset))
                        addAction(StopMoveCommand())
                        addAction(StandAction(true))
                        addReturnAction(ReturnAction())
                    } else {
                        addAction(RouteAction(grandma.milkTarget, offset, true))
                        addAction(StopMoveCommand())
                        addAction(StandAction(true))
                    }
                }
            }

            "cow_finish_milk" -> {
                milking = false
                removeCmd()
                // Pauses 1.5 s, then walks to waypoint 31 before normal planning resumes.
                addAction(WaitAction(1500))
                addAction(MoveAction(31, MoveAction.MoveType.MOVE))
                addReturnAction(ReturnAction())
            }
        }
    }

    override fun getSpecialTransitions(): Set<String> {
        val list = setOf(animNames[0], animNames[1])
        // Adds the two step clips to super's special transitions.
        return super.getSpecialTransitions() + list
    }

    override fun getBaseSpeedMultiplier(): Float {
        return BuildFlags.current.animationSpeed
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        val time = getTransitionTime(cur, next)
        // Where getTransitionTime yields NaN, super's delay is used instead.
        return if (time.isNaN()) super.getTransitionDelay(cur, next) else time
    }

    // The cow's names for the actor, its events, its walk speed factor and its pasture
    private val view: ActorHandle
        get() = actor
    private val playerState
        get() = eventBus
    @set:JvmName("assignCowAnimSpeed")
    private var animSpeed: Float
        get() = animSpeedFactor
        set(value) {
            animSpeedFactor = value
        }
    /**
     * Builds a new Pasture on each access; it holds only the scene, so values always come from the
     * current landscape.
     */
    private val pasture: Pasture
        get() = Pasture(LandscapeScene.of(landscapeView))

    /** The pasture right of the yard (from waypoint 11 on): its waypoints in order along x, and the screen's edges. */
    private class Pasture(private val scene: LandscapeScene) {
        val waypoints: WaypointGraph
            get() = scene.getWaypoints()
        // The 15 pasture ids used for placement scans, nearest-node searches and random targets.
        val waypointIds = listOf(3, 11, 4, 33, 37, 29, 42, 43, 30, 38, 41, 31, 39, 40, 32)
        val leftEdgeX: Float
            get() = scene.getScreenLeftX()
        val rightEdgeX: Float
            get() = scene.getScreenRightX()
    }

    private fun WaypointGraph.subset(ids: List<Int>): WaypointGraph = subgraph(ids)

    private fun WaypointGraph.getPoint(id: Int): WaypointGraph.Node = getNode(id)

    /** The cow stays where it was just placed: no motion carries over. */
    private fun stopMotion() {
        // Zeroes velocity so no motion carries over after the cow is placed directly.
        velocity = Transform(0f)
    }

    /** Puts the given action in place of the current one, so the queue runs from now. */
    private fun addReturnAction(action: Action) = setAction(action)

    companion object {
        // Idle tail delay bounds in seconds; updateSteps turns them into 8–11 s.
        private val idleRange = 8f..12f
    }
}
