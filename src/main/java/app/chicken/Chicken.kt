/*
 * Runs a chicken actor that grazes near waypoints and flees from touches, from a nearby cat or
 * dog, from a nearby "book_fall" sender, or when an armed cooldown expires. doStart registers the
 * stage-motion and event-bus listeners that doFinish removes. Behaviour is a queue of actions.
 * Whenever the queue empties, onQueueEmpty refills it through scheduleActions for behaviorState.
 * runAway, graze and runTo clear the queue with removeCmd, queue new actions, then call
 * setAction(ReturnAction()). onPointReached switches back to walking and, after a flight, resets
 * behaviorState to 25.
 */
package app.chicken

import action.Action
import action.MoveAction
import action.ReturnAction
import action.RouteAction
import action.SetModeAction
import action.StartMoveAction
import action.WaitAction
import actors.ActorHandle
import character.SpineVillageActor
import events.EventBus
import geom.Transform
import geom.Vec2 as Vector2f
import rs.core.mpLog
import rs.lib.mp.pixi.RsMotionEvent
import platform.BuildFlags
import util.MathUtil
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.random.Random

class Chicken(actor: ActorHandle) : SpineVillageActor("chicken", actor), EventBus.EventListener {
    /**
     * Milliseconds left before a forced runAway, counted down in doTick; zero or less means no
     * countdown is armed.
     */
    private var cooldown = 0
    /**
     * Waypoint id the chicken grazes around. It is changed by scheduleActions when it gets a new
     * state, by scatter, and reset to 25 by onPointReached.
     */
    var behaviorState = 25
        private set
    /** Points the chicken may flee to from point 25; reaching one of them resets it to point 25. */
    private val runAwayStates = listOf(27, 28)

    init {
        speedLimit = 1f
        walkFactor = 45f
        offsetY = 300f
        inertiaFactor = 1f
        diagonalSpeedFactor = 1f
        maxVelocity = 1f
        angleTolerance = 4f
    }

    override fun doFinish() {
        super.doFinish()
        // Removes the listeners added in doStart, so a finished chicken gets no more touches or
        // book_fall events.
        landscapeView.requireStage().onMotion.remove(::onStageMotion)
        eventBus.unsubscribe(this)
    }

    override fun doStart() {
        spineObject.skeleton.setSkin("")
        actor.isVisible = true
        setAnimSpeed(walkFactor)
        setDirection(if (seededRandom.nextBoolean()) 1 else 2)
        super.doStart()

        updateDirection()

        initSpineActor()

        landscapeView.requireStage().onMotion.add(::onStageMotion)
        eventBus.subscribe("book_fall", this)

        // onApproach fires for a cat within 70 or a dog within 110, and both cases lead to
        // runAway.
        addApproach(ApproachData("cat", dist = 70f))
        addApproach(ApproachData("dog", dist = 110f))
    }

    /** Offset from a point, squeezed vertically; its vertical sign depends on the point. */
    private fun computeTarget(state: Int): Vector2f {
        val target = Vector2f.fromRadius(100f).multiply(Vector2f(1f, 0.2f))
        when (state) {
            23 -> target.coords()[1] = abs(target.coords()[1]) + 20f
            34 -> target.coords()[1] = -abs(target.coords()[1])
        }
        return target
    }

    private fun checkNearby(target: Vector2f, radius: Float, includeRunning: Boolean) {
        if (!includeRunning) {
            if (isRunning) return
        }

        val parent = actor.parent
        if (parent != null) {
            // Converts the global point to the parent's local space in place, overwriting target.
            parent.globalToLocal(target, target)
        }

        val distance = MathUtil.distance(target.coords()[0], target.coords()[1], actor.screenX, actor.screenY)
        if (distance < radius) {
            runAway()
        }
    }

    /**
     * Planning the same state again moves to an offset near it; a new state is stored first and
     * reached with a RouteAction instead.
     */
    private fun scheduleActions(state: Int) {
        val target = computeTarget(state)
        if (state == behaviorState) {
            addAction(MoveAction(state, target))
        } else {
            behaviorState = state
            addAction(RouteAction(state, target, true))
        }

        // Half the time the plan starts with a short 1 to 3 s peck.
        if (seededRandom.nextBoolean()) {
            addAction(PeckAction(Random.nextInt(1000, 3000)))
        }

        // nextInt's upper bound is exclusive, so this queues one or two wait/peck pairs (waits 3
        // to 6 s, pecks 5 to 9 s).
        val n = seededRandom.nextInt(1, 3)
        for (i in 0 until n) {
            addAction(WaitAction(Random.nextInt(3000, 6000)))
            addAction(PeckAction(Random.nextInt(5000, 9000)))
        }
    }

    private fun onStageMotion(event: RsMotionEvent?) {
        event as RsMotionEvent
        // Every stage motion event is marked consumed, but only an uncancelled down event checks
        // for a touch within 40 of the chicken.
        event.consumed = true
        if (event.isDown() && !event.isCancelled()) {
            if (actor.parent == null) return

            val globalPosition = Vector2f(event.x, event.y)
            checkNearby(globalPosition, 40f, true)
        }
    }

    private fun runAway() {
        if (isDebugEnabled() && BuildFlags.verbose) {
            mpLog("===${actor.name}.runAway()")
        }

        // Drops queued grazing so the flight runs at once.
        removeCmd()

        // The flight path depends on the current point; any state other than 25, 23 or 34 queues
        // no movement.
        when (behaviorState) {
            25 -> {
                addAction(StartMoveAction(true))
                addAction(MoveAction(runAwayStates.random(), MoveAction.MoveType.MOVE))
            }
            23 -> {
                addAction(StartMoveAction(true))
                addAction(MoveAction(18, MoveAction.MoveType.MOVE))
                addAction(MoveAction(28, MoveAction.MoveType.MOVE))
            }
            34 -> {
                addAction(StartMoveAction(true))
                addAction(MoveAction(3, MoveAction.MoveType.MOVE))
                addAction(MoveAction(26, MoveAction.MoveType.MOVE))
                addAction(MoveAction(28, MoveAction.MoveType.MOVE))
            }
        }

        setAction(ReturnAction())
    }

    override fun onApproach(data: ApproachData) {
        // Throws if the approach data has no cached actor.
        val target = checkNotNull(data.cachedActor)
        when (target.name) {
            "cat", "dog" -> runAway()
        }
    }

    override fun onEvent(event: Any?) {
        // Throws ClassCastException for anything but an EventBus.Event; onBookFall filters by
        // name.
        val busEvent = event as EventBus.Event
        onBookFall(busEvent)
    }

    override fun setAction(v: Action) {
        super.setAction(v)
        // The exact class is compared, so subclasses of MoveAction keep their current speed.
        if (v::class != MoveAction::class) return
        if (animationBase != "walk") return

        val waypoint = waypointsSet.getPoint(25).position
        val delta = worldPosition.subtract(waypoint)

        val length = sqrt(delta.coords()[0] * delta.coords()[0] + delta.coords()[1] * delta.coords()[1])
        // Triples the walk speed when far from point 25; 300 away gives 45 × 3 = 135, while 150
        // away keeps 45.
        setAnimSpeed(if (length > 200) walkFactor * 3f else walkFactor)
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Uses a one-second blend between peck and idle in both directions.
        if (cur == "peck/default" && next == "idle/default") {
            return 1f
        }
        if (cur == "idle/default" && next == "peck/default") {
            return 1f
        }
        return super.getMixDuration(cur, next)
    }

    override fun onPointReached(point: Int) {
        // Reaching a flight target ends the flight; points 25 and 34 only switch to walking, and
        // any other point does nothing.
        if (runAwayStates.contains(point)) {
            walk()
            behaviorState = 25
        } else if (point == 25 || point == 34) {
            walk()
        }
    }

    override fun onQueueEmpty() {
        if (spineObject.state.isNull()) return

        // While the ticker is stopped, only a 3 to 6 s wait is queued, and planning resumes when
        // the queue next empties.
        if (!landscapeView.context.ticker.isRunning) {
            addAction(WaitAction(Random.nextInt(3000, 6000)))
        } else {
            scheduleActions(behaviorState)
        }
    }

    fun graze(behavior: Int) {
        if (isDebugEnabled() && BuildFlags.verbose) {
            mpLog("===${actor.name}.graze()")
        }

        // Disarms any pending cooldown so grazing is not cut short by a forced flight.
        cooldown = 0
        animationBase = "walk"
        setAnimSpeed(walkFactor)
        removeCmd()
        scheduleActions(behavior)
        setAction(ReturnAction())
    }

    fun isInPosition(): Boolean {
        val nearestPoint = waypointsSet.findNearest(worldPosition)
        // True only when the nearest waypoint is the current behaviour point and the chicken is
        // not running.
        return behaviorState == nearestPoint && !isRunning
    }

    fun onBookFall(event: EventBus.Event) {
        if (event.name != "book_fall") return

        if (isRunning) return

        val worldPos = worldPosition
        // Throws if the event carries no sender.
        val other = checkNotNull(event.sender)
        val otherWorldPos = other.worldPosition
        val delta = worldPos.subtract(otherWorldPos)
        val distance = sqrt(delta.coords()[0] * delta.coords()[0] + delta.coords()[1] * delta.coords()[1])
        if (distance < 100f) {
            runAway()
        }
    }

    fun runTo(behavior: Int) {
        if (isDebugEnabled() && BuildFlags.verbose) {
            mpLog("===${actor.name}.runTo()")
        }

        // behaviorState is left unchanged here, so the next planning still uses the old point.
        val offset = computeTarget(behavior)
        removeCmd()
        addAction(StartMoveAction(true))
        val move = MoveAction(behavior, MoveAction.MoveType.MOVE_OFFSET)
        move.setOffset(offset)
        addAction(move)
        addAction(SetModeAction("walk"))
        setAction(ReturnAction())
    }

    fun scatter(behavior: Int) {
        if (isDebugEnabled() && BuildFlags.verbose) {
            mpLog("===${actor.name}.scatter($behavior)")
        }

        // Teleports without queueing actions or clearing the queue; the offset's second coordinate
        // becomes world Z.
        val waypointPos = waypointsSet.getPoint(behavior).position
        val target = waypointPos.add(computeTarget(behavior))

        actor.setWorldX(target.coords()[0] + originOffset.coords()[0])
        actor.setWorldZ(target.coords()[1] + originOffset.coords()[1])
        behaviorState = behavior
    }

    fun startCooldown(value: Int) {
        // An armed countdown is neither restarted nor extended.
        if (cooldown <= 0) {
            cooldown = value
        }
    }

    override fun doTick(timeMs: Long) {
        if (cooldown > 0) {
            // With cooldown 500 and 200 ms ticks, it goes 300, 100, then -100, triggering runAway
            // once on the third tick.
            cooldown -= timeMs.toInt()
            if (cooldown <= 0) {
                runAway()
            }
        }
        super.doTick(timeMs)
    }

    /**
     * Loops the peck animation until its time runs out.
     */
    inner class PeckAction(private var remainingMs: Int) : Action() {
        override val name: String = "peck"

        override fun start() {
            actor.isVisible = true
            playAnimation(0, "peck/default", true)
        }

        override fun update(timeSec: Float) {
            applyForce(Transform(0f), angleTolerance, timeSec)

            // Each update deducts at most 50 ms; at 0.1 s frames a 1000 ms peck lasts 20 frames,
            // about 2 s.
            remainingMs -= min(50, (timeSec * 1000).toInt())
            if (remainingMs <= 0) {
                setAction(ReturnAction())
            }
        }
    }

    companion object
}
