/*
 * Drives a dog actor through one of six scripted entrances and then a randomized loop of idles and
 * moves between seat waypoints. onStart resolves startType, with -1 becoming 5 when a music or
 * bench flag is set and otherwise a seeded value in 0..4, then queues the matching actions before
 * calling super.onStart. The inner Action states share trackTime and turnTime, and also the offset
 * and velocity of the base class. A run-in state sums its queued animation durations into
 * trackTime, and the later turn and walk states reset it and use it as the length of their
 * progress ratio. onIdle chains five to nine planIdleSequence calls and then an exit move.
 * handleEvent answers "beware_road" with a short move away from the tractor's z line, for as long
 * as doAttach has subscribed the scene.
 */
package app.dog

import action.Action
import action.EndAction
import action.MoveAction
import action.PlayAnimationAction
import action.ReturnAction
import action.StartMoveAction
import action.StopMoveCommand
import action.WaitAction
import character.LocomotionScript.TurnAction
import events.EventBus
import geom.Transform
import geom.Vec2
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import kotlin.random.nextInt
import rs.core.p
import rs.lib.mp.spine.SpineTrackEntry
import script.Script
import actors.ActorHandle
import util.WeightedPicker

/**
 * startType may be -1, which onStart replaces with a concrete type; values outside -1..5 make
 * onStart throw.
 */
class DogEntranceScene(actor: ActorHandle, startType: Int) : Dog(actor) {
    /**
     * Sum of the durations queued through playAnimationFor since the last reset. Each state's
     * enter resets it, so it only covers the animations that state queued.
     */
    private var trackTime = 0f
    /**
     * Elapsed dt accumulated by TurnWalkState and the WalkToBench states. It is shared between
     * them and reset in each enter.
     */
    private var turnTime: Float = 0f

    // Plays the animation on track 0 and adds its duration to trackTime
    private fun playAnimationFor(s: String) {
        val entry: SpineTrackEntry? = playAnimation(0, s, false, true)
        // A null entry adds nothing, so an animation that fails to play shortens the total that
        // later progress is measured against.
        trackTime += entry?.trackDuration ?: 0f
    }

    /**
     * Ground-plane (x, z) targets. Both points share the same z, and the two RunIn states steer
     * toward them each frame.
     */
    private val leftPoint = Vec2(-407.8124755859375f, 410f)
    private val rightPoint = Vec2(312.49997f, 410f)
    /**
     * Mutable copy so that onStart can overwrite -1. getStartType returns whatever value this
     * holds.
     */
    private var startType = startType

    /**
     * Places the actor at waypoint 10 facing direction 2 and queues a run-then-walk chain on track
     * 0. Each frame it advances toward leftPoint, and it returns once track 0 is empty or
     * complete.
     */
    inner class RunInState() : Action() {
        private val label = "start1"

        override val name: String get() {
            return label
        }

        override fun update(dt: Float) {
            val d = leftPoint.minus(worldPosition)
            // Normalizing makes each frame's step depend only on dt and speed, not on the
            // remaining distance. Example: dt 0.02 at speed 50 moves the actor 1 unit toward
            // leftPoint.
            d.setLength(1f)
            val f = dt * currentAnimationSpeed
            val step = d.times(f)
            actor.worldX += step.values[0]
            actor.worldZ += step.values[1]

            // Both a missing track and a completed track end the state, so the run lasts exactly
            // as long as the queued animations.
            val track = trackAnimations()[0]
            if (track == null) {
                setCurrentAction(ReturnAction())
                return
            }
            if (track.isComplete) {
                setCurrentAction(ReturnAction())
            }
        }

        override fun enter() {
            val p = waypointsSet.getNode(10).position
            actor.worldX = p.values[0]
            actor.worldZ = p.values[1]
            direction = 2
            updateDirection()
            animationBase = "run"
            animSpeedFactor = runSpeed
            actor.isVisible = true
            trackTime = 0f
            turnTime = 0f
            // Queues 15 animations: start_run, four run, end_run, eight walking and
            // turn_walking_start. All of their durations go into trackTime, which sets the
            // velocity below.
            playAnimationFor("entrance_script/start_run")
            repeat(4) {
                playAnimationFor("entrance_script/run")
            }
            playAnimationFor("entrance_script/end_run")
            repeat(8) {
                playAnimationFor("entrance_script/walking")
            }

            playAnimationFor("entrance_script/turn_walking_start")
            // offset keeps the image-space start point, and WalkToBenchState later overwrites it
            // with the actor's own position.
            offset = toImageSpace(waypointsSet.getNode(10).position)
            val d = toImageSpace(leftPoint)
            val n = d.minus(offset)
            // The velocity spreads the distance from the start waypoint to leftPoint over the
            // queued animation time, scaled by getBaseSpeedMultiplier(). Example: 300 units over 6 s
            // gives 50 per second.
            val t = trackTime / getBaseSpeedMultiplier()
            val runVelocity = n.div(t)
            // The 2D image-space result fills components 0 and 2 of the three-component velocity,
            // which are x and z.
            velocity.values[0] = runVelocity.values[0]
            velocity.values[2] = runVelocity.values[1]
        }
    }

    /**
     * Mirror of RunInState. It starts about 62.5 units left of waypoint 11, faces direction 1,
     * steers toward rightPoint and queues five run loops instead of four.
     */
    inner class RunInMirroredState() : Action() {
        private val label = "start1R"

        override val name: String get() {
            return label
        }

        override fun update(dt: Float) {
            val d = rightPoint.minus(worldPosition)
            d.setLength(1f)
            val f = dt * currentAnimationSpeed
            val step = d.times(f)
            actor.worldX += step.values[0]
            actor.worldZ += step.values[1]
            val track = trackAnimations()[0]
            if (track == null) {
                setCurrentAction(ReturnAction())
            } else {

                if (track.isComplete) {
                    setCurrentAction(ReturnAction())
                }

            }

        }

        override fun enter() {
            val d = waypointsSet.getNode(11).position.minus(Vec2(62.499996f, 0f))
            actor.worldX = d.values[0]
            actor.worldZ = d.values[1]
            direction = 1
            updateDirection()
            animationBase = "run"
            animSpeedFactor = runSpeed
            actor.isVisible = true
            trackTime = 0f
            turnTime = 0f
            playAnimationFor("entrance_script/start_run")
            repeat(5) {
                playAnimationFor("entrance_script/run")
            }
            playAnimationFor("entrance_script/end_run")
            repeat(8) {
                playAnimationFor("entrance_script/walking")
            }
            playAnimationFor("entrance_script/turn_walking_start")
            // The velocity is measured from the shifted start point d, which is also where the
            // actor was placed.
            offset = toImageSpace(d)
            val end = toImageSpace(rightPoint)
            val velocityValues = velocity.values
            val runVelocity = end.minus(offset).div(trackTime / getBaseSpeedMultiplier())
            velocityValues[0] = runVelocity.values[0]
            velocityValues[2] = runVelocity.values[1]
        }
    }

    /**
     * Plays one passive-movement animation and returns once the scaled elapsed time reaches its
     * duration.
     */
    inner class TurnWalkState() : Action() {
        private val label = "start2"

        override val name: String get() {
            return label
        }

        override fun update(dt: Float) {
            turnTime = turnTime + dt
            val t = turnTime * getBaseSpeedMultiplier()
            // Progress is clamped to 0..1. Example: trackTime 2 with multiplier 1.5 reaches 1
            // after about 1.34 s, because 1.34 × 1.5 ≈ 2.
            val p = min(max(t / trackTime, 0f), 1f)
            if (p >= 1f) {
                setCurrentAction(ReturnAction())
            }
        }

        override fun enter() {
            trackTime = 0f
            turnTime = 0f
            playAnimationFor("entrance_script/turn_walking_passive_movement")
        }
    }

    /**
     * Moves the actor from where it stood on entering to waypoint 0 along a curve. The timing
     * comes from the two animations queued in enter.
     */
    inner class WalkToBenchState() : Action() {
        private val label = "start3"

        override val name: String get() {
            return label
        }

        override fun update(dt: Float) {
            turnTime = turnTime + dt
            val t = turnTime * getBaseSpeedMultiplier()
            val p = min(max(t / trackTime, 0f), 1f)
            val d = toImageSpace(waypointsSet.getNode(0).position)
            val start = offset.values
            val dx = d.values[0] - start[0]
            val dy = d.values[1] - start[1]
            // Both easing terms are 0 at p = 0 and 1 at p = 1, so the path ends exactly on the
            // node. The x and y axes progress at different rates, which bends the path. Example:
            // at p = 0.5, x has covered about 0.268 of its distance and y has covered 0.25.
            val newPos = toWorldSpace(
                Vec2(
                    start[0] + dx * p.pow(1.9f),
                    start[1] + dy * (p * p)
                )
            )
            // toWorldSpace returns a 3-component value; components 0 and 2 are the ground-plane
            // x and z.
            val groundPos = Vec2(newPos.values[0], newPos.values[2])
            actor.worldX = groundPos.values[0]
            actor.worldZ = groundPos.values[1]
            // On arrival it ends the state, faces direction 2 and sets an x velocity of 140.
            if (p >= 1f) {
                setCurrentAction(ReturnAction())
                direction = 2
                velocity = Transform(140f, 0f, 0f)
            }
        }

        override fun enter() {
            trackTime = 0f
            turnTime = 0f
            // The start point is captured once, so every later frame interpolates from this fixed
            // position rather than from the moving actor.
            offset = toImageSpace(Vec2(actor.worldX, actor.worldZ))
            playAnimationFor("entrance_script/turn_walking_end")
            playAnimationFor("entrance_script/turn_start_run_profile")
        }
    }

    /**
     * Mirror of WalkToBenchState. It targets waypoint 23 and finishes facing direction 1 with an x
     * velocity of -140.
     */
    inner class WalkToBenchMirroredState() : Action() {
        private val label = "start3R"

        override val name: String get() {
            return label
        }

        override fun update(dt: Float) {
            turnTime = turnTime + dt
            val t = turnTime * getBaseSpeedMultiplier()
            val p = min(max(t / trackTime, 0f), 1f)
            val vec = toImageSpace(waypointsSet.getNode(23).position)
            val start = offset.values
            val dx = vec.values[0] - start[0]
            val dy = vec.values[1] - start[1]
            val newPos = toWorldSpace(
                Vec2(
                    start[0] + dx * p.pow(1.9f),
                    start[1] + dy * (p * p)
                )
            )
            val groundPos = Vec2(newPos.values[0], newPos.values[2])
            actor.worldX = groundPos.values[0]
            actor.worldZ = groundPos.values[1]
            if (p >= 1f) {
                setCurrentAction(ReturnAction())
                direction = 1
                velocity = Transform(-140f, 0f, 0f)
            }
        }

        override fun enter() {
            trackTime = 0f
            turnTime = 0f
            offset = toImageSpace(Vec2(actor.worldX, actor.worldZ))
            playAnimationFor("entrance_script/turn_walking_end")
            playAnimationFor("entrance_script/turn_start_run_profile")
        }
    }

    /**
     * Five seat waypoint ids ordered by seat index. Start type 4 sets reversed, which selects the
     * second set. Moving to a higher index corresponds to side 2, and moving to a lower index
     * corresponds to side 1.
     */
    private fun seatFrameIds(): Array<Int> {
        return if (reversed) {
            arrayOf(15, 11, 29, 30, 31)
        } else {
            arrayOf(5, 0, 23, 1, 21)
        }
    }

    /**
     * Picks the next seat, queues a turn when needed, a random idle animation and the move to that seat.
     * Returns the new seat index and side.
     */
    private fun planIdleSequence(seatIndex: Int, seatSide: Int, rnd: Random): Pair<Int, Int> {
        var newSeat: Int
        // On side 2 and not at the last seat, it draws again until it gets a higher index, so the
        // dog keeps heading the same way. Example: from seat 1 it accepts only 2, 3 or 4. Side 1
        // likewise accepts only a lower index, and every other case accepts any seat other than
        // the current one.
        if (seatSide == 2 && seatIndex < seatFrameIds().size - 1) {
            newSeat = seatIndex
            while (newSeat <= seatIndex) {
                newSeat = rnd.nextInt(seatFrameIds().size)
            }
        } else if (seatSide == 1 && seatIndex > 0) {
            newSeat = seatIndex
            while (newSeat >= seatIndex) {
                newSeat = rnd.nextInt(seatFrameIds().size)
            }
        } else {
            newSeat = seatIndex
            while (newSeat == seatIndex) {
                newSeat = rnd.nextInt(seatFrameIds().size)
            }
        }
        val newSide: Int
        // The new side follows the direction of travel: a higher seat gives side 2, a lower seat
        // gives side 1.
        newSide = if (newSeat > seatIndex) {
            2
        } else {
            1
        }
        // A turn is queued only when the direction reverses, and it runs before any idle
        // animation.
        if (newSide != seatSide) {
            addCommand(WaitTailCommand())
            addCommand(WaitHeadCommand())
            addCommand(TurnAction(newSide))
        }
        // next animation
        val picker = WeightedPicker(arrayOf(2f to 0, 1f to 1, 1.5f to 2, 0.75f to 3, 0.5f to 4, .5f to 5, 1f to 6, 1f to 7, 1.5f to 8))
        // Inclusive range for the WaitAction lengths. These draws use the default Random, not rnd.
        val idleTimeRange = 10000..30000
        val code = picker.pick()
        when (code) {
            0 -> {}
            1 -> {
                addCommand(WaitHeadCommand())
                addCommand(PlayAnimationAction("idle/seat_start"))
                addCommand(WaitAction(Random.nextInt(idleTimeRange)))
                addCommand(ScratchCommand())
                addCommand(WaitAction(Random.nextInt(idleTimeRange)))
            }
            2 -> {
                addCommand(WaitHeadCommand())
                addCommand(PlayAnimationAction("idle/seat_start"))
                addCommand(WaitAction(Random.nextInt(idleTimeRange)))
                addCommand(PlayAnimationAction("idle/lie_down"))
                addCommand(WaitAction(Random.nextInt(idleTimeRange)))
            }
            3 -> {
                addCommand(WaitHeadCommand())
                // Variants 0 and 2 both include digs_active. Variant 2 plays digs_active and then
                // digs.
                val variant = rnd.nextInt(3)
                if (variant == 0) {
                    addCommand(PlayAnimationAction("idle/digs_active", true))
                } else if (variant == 1) {
                    addCommand(PlayAnimationAction("idle/digs", true))
                } else if (variant == 2) {
                    addCommand(PlayAnimationAction("idle/digs_active", true))
                    addCommand(PlayAnimationAction("idle/digs", true))
                }
            }
            4 -> {
                addCommand(WaitHeadCommand())
                addCommand(PlayAnimationAction("idle/seat_start"))
                addCommand(WaitAction(Random.nextInt(idleTimeRange)))
                addCommand(HowlCommand(0))
                addCommand(WaitAction(Random.nextInt(idleTimeRange)))
            }
            5 -> {
                addCommand(WaitHeadCommand())
                addCommand(BarksCommand())
            }
            6 -> {
                addCommand(WaitHeadCommand())
                addCommand(PlayAnimationAction("idle/sniffing", true))
            }
            7 -> {
                addCommand(WaitHeadCommand())
                addCommand(PlayAnimationAction("idle/shakes_off", true))
            }
            8 -> {
                addCommand(WaitHeadCommand())
                addCommand(PlayAnimationAction("idle/seat_start"))
                addCommand(WaitAction(Random.nextInt(idleTimeRange)))
            }
        }
        // The move to the chosen seat is queued after every code, including code 0.
        addCommand(MoveAction(seatFrameIds()[newSeat], MoveAction.MoveType.MOVE))
        return newSeat to newSide
    }

    override fun handleEvent(event: EventBus.Event) {
        if (isDebugEnabled) {
            p("===" + actor.name + ".onEvent(" + event.name + ")")
        }

        // Calls the base class first, so that it sees every event before the road check.
        super.handleEvent(event)
        if (event.name == "beware_road") {
            if (this.isFetching()) {
                return
            }
            val toTractor = villageLandscape.lifePart.tractorActor.worldPositionXZ.minus(this.worldPosition)
            // Subtracting and then adding the dog's position cancels out, so tractorPos is the
            // tractor's ground position.
            val tractorPos = toTractor.plus(this.worldPosition)
            val rawZDiff = this.worldPosition.values[1] - tractorPos.values[1]
            // dir keeps the dog on its current side of the tractor's z, and a difference of
            // exactly 0 counts as the positive side. The event is ignored when the dog is more
            // than 20 units away in z.
            val dir = if (rawZDiff < 0) -20 else 20
            val zDiff = dir.toFloat() - rawZDiff
            if (kotlin.math.abs(rawZDiff) > kotlin.math.abs(dir.toFloat())) {
                return
            }
            // Example: dog z 105 and tractor z 100 give rawZDiff 5, dir 20 and zDiff 15. The
            // target z is then 120, which is 20 past the tractor.
            val targetZ = actor.worldZ + zDiff
            this.zTarget = targetZ
            this.zLerpTime = 2f
            // The nearest waypoint counts only within 250 units. Otherwise the result is -1 and
            // the handler returns, but zTarget has already been set by then.
            val nearestWaypoint = waypointsSet.findNearest(this.worldPosition).takeIf {
                waypointsSet.getNode(it).position.minus(this.worldPosition).length() <= 250f
            } ?: -1
            if (nearestWaypoint < 0) {
                return
            }
            // Queues a start, a move to the nearest waypoint offset by dir in z, and a stop. It
            // then ends the current action, as each state does when it finishes.
            this.removeCmd()
            this.addCommand(StartMoveAction(true))
            val action = MoveAction(nearestWaypoint, MoveAction.MoveType.MOVE_OFFSET)
            action.setOffset(Vec2(0f, dir.toFloat()))
            this.addCommand(action)
            this.addCommand(StopMoveCommand())
            this.setCurrentAction(ReturnAction())
        }

    }

    /**
     * Executed when character is at the idle state
     */
    override fun onIdle() {
        if (isFetching()) {
            return
        }
        // A dog still in the run animation base is stopped before the idle plan starts.
        if (animationBase == "run") {
            this.addCommand(StopMoveCommand())
        }

        // Planning always starts from seat 1 on side 2, and each sequence continues from where the
        // previous one ended. seededRandom.nextInt(5, 10) yields 5 to 9 sequences.
        var seat = 1
        var side = 2
        for (i in 0 until seededRandom.nextInt(5, 10)) {
            val p = planIdleSequence(seat, side, seededRandom)
            seat = p.first
            side = p.second
        }
        // In the reversed layout the dog leaves via waypoint 32, turning to side 2 first if
        // needed. Otherwise it walks to the end seat in its facing direction, if it is not already
        // there, and exits through 22 or 24.
        if (reversed) {
            if (side == 1) {
                addCommand(TurnAction(2))
            }
            addCommand(StartMoveAction(true))
            addCommand(MoveAction(32, MoveAction.MoveType.MOVE))
        } else {
            addCommand(StartMoveAction(true))
            if (side == 2) {
                if (seat < 4) {
                    addCommand(MoveAction(seatFrameIds()[4], MoveAction.MoveType.MOVE))
                }
                addCommand(MoveAction(22, MoveAction.MoveType.MOVE))
            } else {
                if (seat > 0) {
                    addCommand(MoveAction(seatFrameIds()[0], MoveAction.MoveType.MOVE))
                }
                addCommand(MoveAction(24, MoveAction.MoveType.MOVE))
            }
        }
        addCommand(EndAction())
    }

    /**
     * Subscribing here and unsubscribing in doDetach limits the road event to the time the scene
     * is attached.
     */
    override fun doAttach() {
        super.doAttach()
        eventBus.subscribe("beware_road", this)
    }

    override fun doDetach() {
        super.doDetach()
        eventBus.unsubscribe("beware_road", this)
    }

    /**
     * Returns -1 until onStart has resolved the type.
     */
    fun getStartType(): Int {
        return startType
    }

    /** Grandpa pets the dog at the fetch game's end while the dog still plays it. */
    fun canBePetted(): Boolean = isFetching()

    /**
     * Only start type 4 sets this flag. That branch sets it before its first call to seatFrameIds,
     * so the whole run uses the alternate seat set.
     */
    private var reversed = false
    /**
     * Start animation depending on start type
     */
    override fun onStart() {

        // Throws IllegalStateException unless the actor scale is within 1e-6 of the expected
        // value.
        check(abs(actor.scale - 0.09374999f) < 0.000001f)

        initSpineActor()

        if (startType == -1) {
            startType = if (eventBus.hasFlag("music_play") || eventBus.hasFlag("grandpa_bench") || eventBus.hasFlag("grandma_bench")) {
                5
            } else {
                seededRandom.nextInt(5)
            }
        }
        // Types 0 and 1 are the scripted run-ins. Types 2 to 4 run in from a screen edge, and type
        // 5 goes to the bench.
        when (startType) {
            0 -> {
                addCommand(RunInState())
                addCommand(TurnWalkState())
                addCommand(WalkToBenchState())
            }
            1 -> {
                addCommand(RunInMirroredState())
                addCommand(TurnWalkState())
                addCommand(WalkToBenchMirroredState())
                addCommand(MoveAction(5, MoveAction.MoveType.MOVE))
                addCommand(TurnAction(2))
            }
            2 -> {
                val d = waypointsSet.getNode(0).position
                // The dog takes waypoint 24's z and is put half its width past the right edge of
                // the stage. Its worldX is then raised to at least waypoint 0's x.
                actor.worldZ = this.waypointsSet.getNode(24).position.values[1]
                actor.screenX = landscapeView.stage.width
                actor.screenX = actor.screenX + actor.screenWidth / 2f
                actor.worldX = kotlin.math.max(actor.worldX, d.values[0])
                direction = 1
                updateDirection()
                animationBase = "run"
                animSpeedFactor = runSpeed
                addCommand(MoveAction(5, MoveAction.MoveType.MOVE))
                addCommand(TurnAction(2))
            }
            3 -> {
                val p = waypointsSet.getNode(1).position
                actor.worldZ = waypointsSet.getNode(24).position.values[1]
                // Mirror of type 2 from the left edge, with worldX lowered to at most waypoint 1's
                // x. The dog runs to the last seat, turns, runs back to the first seat and turns
                // to side 2.
                actor.screenX = 0f
                actor.screenX = actor.screenX - actor.screenWidth / 2
                actor.worldX = min(actor.worldX, p.values[0])
                direction = 2
                updateDirection()
                animationBase = "run"
                animSpeedFactor = runSpeed
                addCommand(MoveAction(seatFrameIds().last(), MoveAction.MoveType.MOVE))
                addCommand(TurnAction(1))
                addCommand(MoveAction(seatFrameIds().first(), MoveAction.MoveType.MOVE))
                addCommand(TurnAction(2))
            }
            4 -> {
                // Must come before the seatFrameIds calls below, so that they read the alternate
                // set.
                reversed = true
                val p = waypointsSet.getNode(seatFrameIds()[1]).position
                actor.worldZ = waypointsSet.getNode(seatFrameIds()[4]).position.values[1]
                actor.screenX = landscapeView.stage.width
                actor.screenX = actor.screenX + actor.screenWidth / 2f
                actor.worldX = max(actor.worldX, p.values[0])
                direction = 1
                updateDirection()
                animationBase = "run"
                animSpeedFactor = runSpeed
                addCommand(MoveAction(seatFrameIds()[0], MoveAction.MoveType.MOVE))
                addCommand(TurnAction(2))

            }
            5 -> {
                addCommand(AllowHeadCommand(false))
                addCommand(RunFromOffscreenCommand(34))
                // The dog runs in from offscreen to waypoint 34, moves to that node with an x
                // offset of -200 and stops. It then hands over to the bench state.
                addMoveToNode(34, -200f, 0f)
                addCommand(StopMoveCommand())
                addCommand(BenchSitState())
            }
            else -> {
                throw IllegalArgumentException("Unknown start type $startType")
            }
        }

        // Called only after the start commands are queued.
        super.onStart()
    }

    /**
     * Runs BenchIdleScript on the spine actor. The state returns only through the script's
     * listener.
     */
    inner class BenchSitState : Action() {
        private val label = "benchLife"

        override val name: String get() {
            return label
        }

        override fun enter() {
            val bench = BenchIdleScript(spineActor)
            bench.visibleOnExit = false
            // StandUp and the offscreen run are queued only when the bench script ends by itself,
            // not when it is cancelled.
            bench.addListener { script: Script ->
                if (!script.isCancelled) {
                    addCommand(StandUp())
                    addCommand(RunFromOffscreenCommand(21))
                    setCurrentAction(ReturnAction())
                }

            }
            // Started after the listener is attached, so that the end of the script is observed.
            runScript(bench)
        }
    }
}
