/*
 * Drives a village horse through its whole scene and picks its behaviour from startType. The types
 * are 0 and 1 for a run across on the main road, 2 to 5 for pulling a cart or sleigh with grandpa
 * aboard, and 6 and 7 for the pasture. doStart places the hidden horse on a route, fills the
 * action queue and then hands over to the base script. onQueueEmpty keeps queueing more work until
 * idleTime passes 120 seconds, after which the horse leaves. playAnimation and updateSteps share
 * the two StepTimers, which run the tail animations on track 1 and the head animations on track 2
 * on top of the body animation on track 0.
 */
package app.village.horse

import action.Action
import action.EndAction
import action.MoveAction
import action.RouteAction
import action.SetModeAction
import action.StartMoveAction
import action.StopMoveCommand
import action.WaitAction
import actors.ActorHandle
import character.LocomotionScript
import geom.Vec2
import app.grandpa.GrandpaDirector
import platform.BuildFlags
import nav.Direction
import platform.Clock
import map.WaypointGraph
import rs.core.log
import rs.lib.mp.spine.SpineTrackEntry
import random.RandomHelper
import util.WeightedPicker
import kotlin.math.max
import kotlin.random.Random
import kotlin.random.nextInt

/**
 * startType is read in doStart, onInit, onQueueEmpty and isCartOrSleigh, and any value outside
 * 0..7 makes doStart throw.
 */
class HorseActor(actor: ActorHandle, private var startType: Int) : LocomotionScript("horse", actor, 0, null) {
    companion object {
        // Delay range between tail animations, in seconds
        private val stepRange = 8.0f..12.0f
    }

    /**
     * Set only for cart and sleigh types; doTick keeps it glued to the horse and doFinish disposes
     * of it.
     */
    private var vehicle: ActorHandle? = null
    /**
     * Read only by start type 6, so setStartVariant must be called before doStart to have any
     * effect.
     */
    private var startVariant: String? = null
    /**
     * Types 6 and 7 are the pasture horse; this choice fixes routeIndices and the exit waypoint
     * used in onQueueEmpty.
     */
    private val isAltRoute = listOf(6, 7).contains(startType)
    /**
     * Index 0 times the tail animations on track 1 and index 1 the head animations on track 2;
     * startTime 0 means the timer is stopped.
     */
    private var stepTimers = arrayOf(
        StepTimer(0f, 0),
        StepTimer(0f, 0)
    )
    /**
     * Waypoint ids the horse wanders between and starts from; for the main road, index 1 is 0 and
     * index size-2 is 1.
     */
    private val routeIndices = if (isAltRoute) {
        arrayOf(15, 29, 30, 31, 37, 38, 39)
    } else {
        arrayOf(5, 0, 23, 1, 21)
    }
    /**
     * Indices 0 and 1 are the two body steps, 2 is grass grazing, 3 is kicks and 4 is the mane
     * wave; the rest of the class refers to them by index.
     */
    private val animNames = arrayOf(
        "pasture/default_1_step",
        "pasture/default_2_step",
        "pasture/default_head_pinching_grass",
        "idle/kicks",
        "idle/waving_mane"
    )

    init {
        runSpeed = 220f
        offsetY = 800f
        // Its turn speed, set beside the run speed as the dog sets its own (the damping its moves
        // steer with); the horse walks at the walk speed every walker has until it sets its own
        angleTolerance = 4f
    }

    /** What the horse reads of the village: grandpa, the waypoints and its two routes. */
    private val village = object {
        // Getters re-read the landscape on every access rather than caching the grandpa actor or
        // the graph.
        val grandpa get() = villageLandscape.lifePart.grandpaActor
        val waypointGraph get() = waypointsSet
        // Ordered waypoint ids; the cart types route to the first (24) or last (22) one and then
        // drive a little past the far end.
        val mainRoute = listOf(24, 5, 0, 23, 1, 21, 22)
        val pastureRoute = listOf(15, 29, 30, 31, 32, 37, 38, 39, 42, 43)
    }

    /** The route the horse keeps to, set at its start. */
    private var routeGraph: WaypointGraph = waypointsSet

    private fun setWaypoints(path: WaypointGraph) {
        routeGraph = path
    }

    /**
     * Builds the graph restricted to the given waypoint ids, which becomes routeGraph.
     */
    private fun WaypointGraph.createPath(route: List<Int>) = subgraph(route)

    private fun WaypointGraph.getPoint(id: Int) = getNode(id)

    private fun WaypointGraph.findClosestPoint(p: Vec2, ids: List<Int>) = findNearest(p, ids)

    /** The point of the route nearest to the given one. */
    private fun WaypointGraph.snapToRoute(p: Vec2) = snap(p)

    /**
     * A seeded source, while the track-2 delay and the first track-1 delay use the global Random.
     */
    private fun getRandom() = seededRandom

    private fun root() = container

    /**
     * Sets the facing and refreshes it at once with updateDirection(false); the meaning of that
     * flag lives in the base script.
     */
    private fun setupPosition(dir: Int) {
        direction = dir
        updateDirection(false)
    }

    private var idleStart = 0f

    /**
     * Moves idleStart back so that idleTime() reads the given seconds right away.
     */
    private fun setElapsed(seconds: Float) {
        idleStart = elapsedTime - seconds
    }

    /** Seconds since the horse's start. */
    private fun idleTime(): Float = elapsedTime - idleStart

    // 0: arm the idle timers of tracks 1 and 2, 1: fade those tracks out and stop the timers,
    // 2: play an idle animation on each track whose timer has run out
    private fun updateSteps(command: Int) {
        // Command 0 arms only timers that are stopped, so calling it again while walking does not
        // push back an animation already due.
        when (command) {
            0 -> {
                if (stepTimers[0].startTime == 0L) {
                    stepTimers[0].startTime = Clock.now()
                    // toInt drops the fraction, so the first tail delay is 8 plus a whole number
                    // from 0 to 3, giving 8 to 11 seconds.
                    stepTimers[0].delay = stepRange.start +
                        ((stepRange.endInclusive - stepRange.start) * getRandom().nextFloat()).toInt()
                }
                if (stepTimers[1].startTime == 0L) {
                    stepTimers[1].startTime = Clock.now()
                    // The first head delay is 1 to 3 seconds, so the head moves sooner than the
                    // tail after a walk starts.
                    stepTimers[1].delay = 1F + 2f * Random.nextFloat()
                }
            }
            // Fades tracks 1 and 2 out over 0.2 s and zeroes both timers so command 2 skips them
            // until command 0 arms them again.
            1 -> {
                for (i in 1..2) {
                    stopAnimation(i, 0.2f)
                    stepTimers[i - 1].startTime = 0L
                }
            }
            2 -> {
                val t = Clock.now()
                for ((i, timer) in stepTimers.withIndex()) {
                    if (timer.startTime == 0L) continue
                    // Timer i drives track i+1; a missing track counts as zero duration.
                    val track = trackAnimations()[i + 1]
                    val dur = if (track == null) 0f else track.trackDuration
                    // Time is measured from the last start minus the current animation's length.
                    // For example, 12000 ms since start, a 2 s animation and a 9 s delay give 12 -
                    // 2 = 10 > 9, so the next one plays.
                    if ((t - timer.startTime) * 0.001f - dur > timer.delay) {
                        when (i + 1) {
                            1 -> {
                                playAnimation(
                                    i + 1,
                                    WeightedPicker(
                                        arrayOf(
                                        Pair(3f, "idle/tail"),
                                        Pair(1f, "idle/tail_1"),
                                        Pair(1f, "idle/tail_2"),
                                        Pair(1f, "idle/tail_3"),
                                        Pair(3f, "idle/tail_4"))
                                    ).pick(),
                                    false,
                                    false
                                )
                                // The next tail delay is again 8 to 11 whole seconds.
                                timer.delay = stepRange.start +
                                    ((stepRange.endInclusive - stepRange.start) * getRandom().nextFloat()).toInt()
                            }
                            2 -> {
                                // A cart or sleigh horse gets no head animation, but its timer is
                                // still re-armed below.
                                if (!isCartOrSleigh()) {
                                    val animName = trackNames()[0]
                                    // The head choice follows the body animation on track 0: the
                                    // mane wave while running, looping grazing during either step,
                                    // and otherwise the mane wave or a neigh.
                                    if (animName == "run/default") {
                                        playAnimation(
                                            i + 1,
                                            listOf(animNames[4]).random(),
                                            false,
                                            false
                                        )
                                    } else if (animName == animNames[0] || animName == animNames[1]) {
                                        playAnimation(i + 1, animNames[2], true, false)
                                    } else {
                                        playAnimation(
                                            i + 1,
                                            listOf(animNames[4], "idle/head_neighs").random(),
                                            false,
                                            false
                                        )
                                    }
                                }
                                // Head delay between 2 and 4 seconds.
                                timer.delay = 2f + 2f * Random.nextFloat()
                            }
                        }
                        // Restarting from now means the next check also waits out the length of
                        // the animation just started.
                        timer.startTime = Clock.now()
                    }
                }
            }
        }
    }

    /**
     * Queues seven rounds of step 1, a wait of 2000 to 9999 ms, step 2 and another wait, which is
     * 28 actions, then one head-up stop.
     */
    private fun queueWalkSequence() {
        for (i in 0..6) {
            addAction(WalkStep1State())
            addAction(WaitAction(getRandom().nextInt(2000, 10000)))
            addAction(WalkStep2State())
            addAction(WaitAction(getRandom().nextInt(2000, 10000)))
        }
        addAction(PastureStopState())
    }

    private fun getGrandpa(): ActorHandle = village.grandpa

    /**
     * Types 2 to 5 pull a vehicle; this gates the head animations and stops onQueueEmpty from
     * adding work.
     */
    private fun isCartOrSleigh(): Boolean = startType in 2..5

    /**
     * Shows the cart with a random skin out of three, adds it under the container and puts
     * grandpa's director into its sleigh pose.
     */
    private fun setupCart(it: ActorHandle) {
        it.visible = true
        it.spineObject.skeleton.skin = listOf("harvest", "haymaking", "pigs").random()
        it.spineObject.setAnimation(0, "default", true, false)
        root().addChild(it)
        (getGrandpa().script as GrandpaDirector).let { hs ->
            hs.setPending(true)
            hs.startTimedScript()
            hs.playAnimation("sleigh/idle")
        }
        // Grandpa's skeleton rides in the cart's Grandpa slot, scaled by the ratio of grandpa to
        // cart scale so he keeps his own size inside the cart.
        it.spineObject.attachSkeletonToSlot(
            "Grandpa",
            "Grandpa",
            0f,
            -this.getGrandpa().scale / it.scale,
            180f,
            0f,
            0f,
            -150f,
            -500f,
            0f,
            true,
            this.getGrandpa().spineObject
        )
    }

    /**
     * Same as setupCart without a skin choice, and it stores the vehicle itself.
     */
    private fun setupSleigh(it: ActorHandle) {
        it.visible = true
        it.spineObject.setAnimation(0, "default", true, false)
        root().addChild(it)
        vehicle = it
        (getGrandpa().script as GrandpaDirector).let { hs ->
            hs.setPending(true)
            hs.startTimedScript()
            hs.playAnimation("sleigh/idle")
        }
        // The sleigh seats grandpa at 0.75 of the cart's scale ratio and 50 units further along
        // the first offset (-200 against -150).
        it.spineObject.attachSkeletonToSlot(
            "Grandpa",
            "Grandpa",
            0f,
            -0.75f * this.getGrandpa().scale / it.scale,
            180f,
            0f,
            0f,
            -200f,
            -500f,
            0f,
            true,
            this.getGrandpa().spineObject
        )
    }

    /**
     * Backdating the start by 1000 ms with zero delay makes the next updateSteps(2) fire on that
     * track unless its current animation lasts at least a second.
     */
    private fun resetStepTimer(track: Int) {
        stepTimers[track - 1].startTime = Clock.now() - 1000
        stepTimers[track - 1].delay = 0f
    }

    override fun onInit() {
        super.onInit()
        // Types 0, 1, 6 and 7 load no vehicle.
        when (startType) {
            in 2..3 -> {
                // Types 2 and 3 load the cart, types 4 and 5 the sleigh; the attach scale and
                // offset differ between the two.
                vehicle = loadSkeleton("cart", "cart", "default", actor.scale) {
                    setupCart(it)
                }
            }
            in 4..5 -> {
                vehicle = loadSkeleton("sleigh", "sleigh", "default", actor.scale) {
                    setupSleigh(it)
                }
            }
        }
    }

    /**
     * Returns the speed to blend with at position t of the animation; any other animation falls
     * back to the base script.
     */
    override fun blendParam(animName: String, t: Float): Float {
        when {
            animName == "run/end" -> {
                return when {
                    // Run speed before 17/82, idle speed until 65/82, and then a standstill. For
                    // example, t = 0.5 lies between 0.207 and 0.793 and gives the idle speed.
                    t < 17 / 82f -> runSpeed
                    t < 65 / 82f -> getBaseIdleSpeed()
                    else -> 0f
                }
            }

            animName in listOf(animNames[0], animNames[1]) -> {
                return when {
                    // A step moves at half the idle speed for t below 0.8 and then stops.
                    t < 0.8f -> getBaseIdleSpeed() * 0.5f
                    else -> 0f
                }
            }
            else -> return super.blendParam(animName, t)
        }
    }

    override fun playAnimation(
        track: Int,
        animName: String,
        loop: Boolean,
        queue: Boolean,
        reverse: Boolean,
        delay: Float,
        mix: Float
    ): SpineTrackEntry? {
        // The track-0 entry is captured before the call so a real change can be told apart from a
        // call that kept the same entry.
        val oldTrack = trackAnimations()[0]
        val res = super.playAnimation(track, animName, loop, queue, reverse, delay, mix)
        if (track == 0 && oldTrack != trackAnimations()[0]) {
            // Walking, running, standing and the two steps arm the idle timers; any other body
            // animation stops them.
            when (trackNames()[0]) {
                "walk/default", "run/default", "walk/stay", animNames[0],
                animNames[1] ->
                    updateSteps(0)

                else -> updateSteps(1)
            }
        }
        return res
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // The first matching case wins, so walk/default to walk/turn takes 0.2 s rather than the
        // generic 0.35 s for walk/turn further down.
        return when {
            cur == "walk/default" && next == "walk/turn" -> 0.2f
            cur == "walk/default" && next == "walk/end" -> 0.1f
            (cur == animNames[2] || next == animNames[2]) -> 0.8f
            (cur == "walk/default" && next.startsWith("idle/")) -> 0.25f
            cur == "run/default" && next == "run/turn" -> 0.5f
            cur == "run/default" && next == "run/end" -> 0.25f
            cur == "run/end" && next == animNames[0] -> 0.4f
            next == animNames[0] -> 0.2f
            next == animNames[3] -> 0.2f
            next == "walk/turn" -> 0.35f
            else -> super.getTransitionDelay(cur, next)
        }
    }

    /**
     * Stops the idle tracks; a vehicle horse also frees grandpa's director, restarts its timed
     * script, detaches grandpa and disposes of the vehicle.
     */
    override fun doFinish() {
        super.doFinish()
        updateSteps(1)
        vehicle?.let {
            (getGrandpa().script as? GrandpaDirector)?.setPending(false)
            // The director goes on: its next timed wait picks the next scene
            (getGrandpa().script as? GrandpaDirector)?.startTimedScript()
            it.spineObject.removeSkeletonFromSlot("Grandpa")
            it.dispose()
        }
    }

    override fun doStart() {
        if (BuildFlags.isDebug && isDebugEnabled) {
            log("===${actor.name}.doStart($startType)")
        }
        // Stays hidden until an action shows it again; the step and kick states set visible, while
        // the other actions are left to the base script.
        actor.visible = false
        // Starts the idle clock at the base idle speed's value rather than zero, so idleTime
        // counts from that offset after the start.
        setElapsed(getBaseIdleSpeed())
        // Clears any command left from an earlier run before the new queue is built.
        removeCmd()
        when (startType) {
            0, 1 -> {
                setWaypoints(village.waypointGraph.createPath(village.mainRoute))
                // Type 0 gives dir = 1 (enter from the left edge, x 0) and type 1 gives dir = -1
                // (enter from the stage width).
                val dir = (1 - startType) * 2 - 1
                val pos = if (dir > 0) 0f else landscapeView.stage.width
                val outside = Vec2(pos, 0f)
                // Each of the five rounds snaps from the position the previous round set, then
                // moves the horse back to the edge on screen.
                repeat(5) {
                    val roadPos = routeGraph.snapToRoute(actor.getWorldPositionXZ())
                    actor.worldZ = roadPos.toArray()[1] + this.originOffset.toArray()[1]
                    actor.screenX = root().globalToLocal(outside).toArray()[0]
                }
                // Shifts the horse by half its screen width back toward the edge it enters from.
                actor.screenX -= dir * actor.screenWidth / 2f
                setupPosition(Direction.fromSign(dir))
                addAction(SetModeAction("run"))
                // With the main-road ids, a rightward run ends at waypoint 1 (index 3) and a
                // leftward run at waypoint 0 (index 1), after which the horse stops and walks.
                val startRoutePoint = if (dir > 0) routeIndices[routeIndices.size - 2] else routeIndices[1]
                addAction(MoveAction(startRoutePoint, MoveAction.MoveType.MOVE))
                addAction(StopMoveCommand())
                addAction(SetModeAction("walk"))
            }
            // Cart or sleigh from the left: it routes to waypoint 24, then moves to waypoint 22
            // plus 150 in x and ends the script.
            2, 4 -> {
                setWaypoints(village.waypointGraph.createPath(village.mainRoute))
                val outside = Vec2(0f, 0f)
                repeat(5) {
                    val roadPos = routeGraph.snapToRoute(Vec2(actor.worldX, actor.worldZ))
                    actor.worldZ = roadPos.toArray()[1]
                    actor.screenX = root().globalToLocal(outside).toArray()[0]
                }
                actor.screenX -= actor.screenWidth / 2f
                setupPosition(2)
                updateDirection()
                addAction(RouteAction(village.mainRoute.first()))
                addAction(MoveAction(22, MoveAction.MoveType.MOVE_OFFSET).also {
                    it.setOffset(Vec2(150f, 0f))
                })
                addAction(EndAction())
            }
            // Mirror of types 2 and 4: from the right edge, routing to 22 and then to waypoint 24
            // minus 150 in x.
            3, 5 -> {
                setWaypoints(village.waypointGraph.createPath(village.mainRoute))
                val pos = landscapeView.stage.width
                val outside = Vec2(pos, 0f)
                repeat(5) {
                    val roadPos = routeGraph.snapToRoute(Vec2(actor.worldX, actor.worldZ))
                    actor.worldZ = roadPos.toArray()[1]
                    actor.screenX = root().globalToLocal(outside).toArray()[0]
                }
                actor.screenX += actor.screenWidth / 2f
                setupPosition(1)
                updateDirection()
                addAction(RouteAction(village.mainRoute.last()))
                addAction(MoveAction(24, MoveAction.MoveType.MOVE_OFFSET).also {
                    it.setOffset(Vec2(-150f, 0f))
                })
                addAction(EndAction())
            }
            6 -> {
                setWaypoints(village.waypointGraph.createPath(village.pastureRoute))
                // far_walk places the horse by the stage width and depth of the first pasture
                // index alone, without the clamp used in the other branch.
                if (startVariant == "far_walk") {
                    actor.worldZ = routeGraph.getPoint(routeIndices[0]).position.toArray()[1]
                    actor.screenX = landscapeView.stage.width
                    actor.screenX += actor.screenWidth / 2f
                    setupPosition(1)
                    addAction(MoveAction(43, MoveAction.MoveType.MOVE))
                    addAction(StopMoveCommand())
                    addAction(SetModeAction("walk"))
                    addAction(StartMoveAction())
                } else {
                    val pos = landscapeView.stage.width
                    val outside = Vec2(pos, 0f)

                    val lowPt = routeGraph.getPoint(routeIndices[1]).position

                    actor.worldZ = routeGraph.getPoint(routeIndices[0]).position.toArray()[1]
                    actor.screenX = root().globalToLocal(outside, outside).toArray()[0]
                    // Keeps the horse at or past the x of the second pasture index (29).
                    actor.worldX = max(actor.worldX, lowPt.toArray()[0])

                    actor.screenX += actor.screenWidth / 2f
                    setupPosition(1)
                    // nextInt(10) is 0 in one case out of ten, and only then does the horse run
                    // toward waypoint 43.
                    if (getRandom().nextInt(10) == 0) {
                        addAction(SetModeAction("run"))
                    }
                    addAction(
                        MoveAction(
                        43, MoveAction.MoveType.MOVE)
                    )
                    addAction(StopMoveCommand())
                    addAction(SetModeAction("walk"))
                    addAction(StartMoveAction())
                }
            }
            // Drops the horse at a random screen x on the pasture depth, facing 1 or 2 at random,
            // and starts grazing steps at once.
            7 -> {
                setWaypoints(village.waypointGraph.createPath(village.pastureRoute))

                actor.worldZ = routeGraph.getPoint(routeIndices[0]).position.toArray()[1]
                actor.screenX = RandomHelper.randomFloat(0f, landscapeView.stage.width)
                setupPosition(listOf(1, 2).random())
                queueWalkSequence()
            }
            else -> throw IllegalArgumentException("Unknown start type: $startType")
        }
        // Runs only after the queue is filled, and updateDirection follows so the facing set above
        // is applied again.
        super.doStart()
        updateDirection()
    }

    override fun doTick(dt: Long) {
        super.doTick(dt)
        // While waiting, a zero force with factor 6 is applied using the tick in seconds (dt
        // arrives in milliseconds); the idle tracks are served only during waits and moves.
        if (currentCmd is WaitAction) {
            applyForceXZ(Vec2(0f), 6f, dt / 1000f)
            updateSteps(2)
        } else if (currentCmd is MoveAction) {
            updateSteps(2)
        }
        // The vehicle copies the horse's facing and position, one unit lower in z.
        vehicle?.setDirection(actor.direction)
        vehicle?.worldX = actor.worldX
        vehicle?.worldY = actor.worldY
        vehicle?.worldZ = actor.worldZ - 1f
        // Copies the horse's track-0 time onto the vehicle's track 0 so both animations stay in
        // step.
        vehicle?.spineObject?.let { skel ->
            val trackEntry = skel.state.getCurrent(0)
            val curEntry = trackAnimations()[0]
            if (curEntry != null && trackEntry != null) {
                trackEntry.trackTime = curEntry.trackTime
            }
        }
    }

    override fun onQueueEmpty() {
        // Vehicle horses end through their own EndAction, so nothing is added here.
        if (isCartOrSleigh()) return
        // Past 120 seconds the horse turns, runs to the exit waypoint of its route (32 on the
        // pasture, 22 on the road) and ends.
        if (idleTime() > 120f) {
            addAction(TurnAction(2))
            addAction(SetModeAction("run"))
            if (isAltRoute) {
                addAction(RouteAction(32))
            } else {
                addAction(RouteAction(22))
            }
            addAction(EndAction())
            return
        }
        // Weights 2, 1 and 1 choose between wandering to a waypoint, a grazing walk and kicks.
        when (WeightedPicker(
            arrayOf(
                Pair(2f, 0),
                Pair(1f, 1),
                Pair(1f, 2))
        ).pick()) {
            0 -> {
                var next: Int
                // Draws again until the target differs from the nearest route point, so the horse
                // always moves somewhere new.
                val cur = routeGraph.findClosestPoint(worldPosition, routeIndices.toList())
                do {
                    next = routeIndices.random()
                } while (next == cur)
                addAction(RouteAction(next))
                addAction(StopMoveCommand())
            }
            1 -> queueWalkSequence()
            // The inclusive range gives 1 to 3 kicks.
            2 -> addAction(KicksState(getRandom().nextInt(IntRange(1, 3))))
        }
    }

    override fun getBaseSpeedMultiplier(): Float {
        return BuildFlags.speedFactor()
    }

    /**
     * Adds the two steps, kicks and the mane wave to the base script's set.
     */
    override fun getSpecialTransitions(): Set<String> {
        return super.getSpecialTransitions() + listOf(
            animNames[0], animNames[1],
            animNames[3], animNames[4])
    }

    fun setStartVariant(value: String?) {
        startVariant = value
    }

    /**
     * Plays step 1 once on track 0 and fires the track-2 timer at once, so updateSteps(2) starts
     * grazing while this step plays.
     */
    inner class WalkStep1State : Action() {
        private val label = "walk_step1"

        override val name: String get() {
            return label
        }

        override fun enter() {
            actor.visible = true
            playAnimation(0, animNames[0], false)
            resetStepTimer(2)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
            updateSteps(2)
        }
    }

    /**
     * Like WalkStep1State with step 2, but it leaves the head timer alone.
     */
    inner class WalkStep2State : Action() {
        private val label = "walk_step2"

        override val name: String get() {
            return label
        }

        override fun enter() {
            actor.visible = true
            playAnimation(0, animNames[1], false)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
            updateSteps(2)
        }
    }

    /**
     * Plays kicks once and queues kickCount more, so kickCount 2 gives three kicks.
     */
    inner class KicksState(private val kickCount: Int) : Action() {
        private val label = "kicks($kickCount)"

        override val name: String get() {
            return label
        }

        override fun enter() {
            actor.visible = true
            playAnimation(0, animNames[3], false)
            for (i in 1..kickCount) {
                playAnimation(0, animNames[3], false, true)
            }
        }

        override fun update(dt: Float) {
            this.updateTrack(0, dt)
        }
    }

    /**
     * Ends a walk sequence by raising the head on track 2, which is the only track it advances.
     */
    inner class PastureStopState : Action() {
        private val label = "walk_pasture_stop"

        override val name: String get() {
            return label
        }

        override fun enter() {
            playAnimation(2, "idle/head_up", false)
        }

        override fun update(dt: Float) {
            this.updateTrack(2, dt)
        }
    }

    // Idle timer of one extra animation track; the delay is in seconds
    class StepTimer(var delay: Float, var startTime: Long)
}
