/*
 * Drives the village dog as a LocomotionScript: subclasses queue actions, and the inner command
 * classes run body, tail and head clips, many of them ending by setting a fresh ReturnAction.
 * Grandpa's fetch game reaches the dog through EventBus events that doStart subscribes to.
 * handleFetchEvent turns each of those events into a queue of moves, waits and commands. The
 * shared fields fetching, catchReady, headAllowed and stickAlpha link those commands to the
 * overlay choices playAnimation makes whenever the body clip on track 0 changes. blendParam,
 * getTransitionDelay and getAnimationLength shape speed and timing per clip, and a stick catch
 * fires eventDispatcher once for each time catchReady is armed.
 */
package app.dog

import action.Action
import action.DelayAction
import action.FaceAction
import action.IdleAction
import action.MoveAction
import action.PlayAnimationAction
import action.ReturnAction
import action.RouteAction
import action.RunModeAction
import action.SetModeAction
import action.StartMoveAction
import action.StopMoveCommand
import platform.BuildFlags
import nav.Direction
import character.LocomotionScript
import events.EventBus
import math.MathUtils
import geom.Transform
import geom.Vec2
import color.ColorMath
import app.grandpa.DogFetchBehavior
import app.scene.PairedScene
import character.Character
import app.grandpa.GrandpaDirector
import actors.ActorHandle
import rs.core.event.Signal
import rs.lib.mp.spine.SpineTrackEntry
import util.RandomChooser
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

abstract class Dog(actor: ActorHandle) : LocomotionScript("dog", actor), EventBus.EventListener {
    /**
     * Set by dog_fetch_start and cleared by dog_fetch_finish. While true, playAnimation picks the
     * happy tail and fetch head overlays, and doDispose cancels the fetch.
     */
    private var fetching: Boolean = false
    /**
     * Armed in the enter of JumpCommand and TakeStickCommand. It is cleared by the first
     * dog_fetch_catch it lets through and by every call to the overridden setAction, so repeated
     * catch events after the first are ignored.
     */
    private var catchReady: Boolean = false
    protected var zLerpTime: Float = 0f
    protected var zTarget: Float = 0f
    /**
     * Mirrors the alpha last written to the Stick-stick slot. Values above 0.5 count as the dog
     * holding the stick, which selects the head_stick overlay.
     */
    private var stickAlpha: Float = 0f
    /**
     * Fired with no arguments once per accepted catch, from the dog_fetch_catch branch.
     */
    private var eventDispatcher: Signal = Signal()
    /**
     * JumpCommand stores the dog's world position here on entry.
     */
    protected var offset: Vec2 = Vec2(0f)
    private val headRoll: RandomChooser = RandomChooser(1)
    /**
     * Gates head overlays on track 2. playAnimation can only turn it off, and only
     * AllowHeadCommand(true) turns it back on.
     */
    private var headAllowed: Boolean = true
    /**
     * Nothing in this class changes it from true, so the head-timing checks in playAnimation
     * always run.
     */
    private var timingEnabled: Boolean = true
    private var sausageVisible: Boolean = true

    companion object {
        /**
         * Code elsewhere in this class reads these clips by index: 0 is the jump clip, 1 the head
         * jump, 3 to 13 the special transitions, and 14 the sausage clip. Reordering this array
         * changes which clip each of those sites uses.
         */
        private val idleAnimations: Array<String> = arrayOf(
            "jump/default",
            "jump/default_head_jump",
            "idle/track/head_stick_up",
            "idle/sniffing",
            "idle/scratching_behind_the_ear",
            "idle/barks",
            "idle/shakes_off",
            "idle/seat_start",
            "idle/lie_down",
            "idle/digs_active",
            "idle/digs",
            "idle/howls",
            "idle/be_friends",
            "idle/getting_up",
            "idle/eat_sausage",
            "idle/seat_default",
            "idle/new/petting_grandpa",
            "idle/new/petting_grandma",
            "idle/lie_default"
        )
        /**
         * Head overlays picked at random while the body walks or stays and the dog is not
         * fetching.
         */
        private val walkTracks: Array<String> = arrayOf(
            "walk/track/11_track",
            "walk/track/12_track",
            "walk/track/21_track",
            "walk/track/22_track",
            "walk/track/31_track",
            "walk/track/32_track",
            "walk/track/41_track",
            "walk/track/42_track",
            "walk/track/51_track",
            "walk/track/61_track",
            "walk/track/62_track",
            "walk/track/71_track",
            "walk/track/72_track",
            "walk/track/81_track",
            "walk/track/82_track",
            "walk/track/83_track",
            "walk/track/91_track",
            "walk/track/92_track",
            "walk/track/93_track"
        )
    }

    init {
        // runSpeed is also the top of the run/end and jump speed curves in blendParam.
        runSpeed = 130f
        // Every script of the dog moves at the pace its visits set at their start.
        animSpeedFactor = runSpeed
        setRunDistance(420f)
        // Despite the name, the helper stores the value as angleTolerance.
        setTurnSpeed(2f)
    }

    /**
     * Listeners attached to this signal hear each stick catch exactly once per arming of
     * catchReady.
     */
    fun getEventDispatcher(): Signal = eventDispatcher

    /** The idle hook that ReturnAction runs when the queue is empty. */
    override fun onQueueEmpty() = onIdle()

    /**
     * No-op by default, so a subclass that does not override it leaves the dog with nothing to do
     * once its queue empties.
     */
    open fun onIdle() {}

    /** Runs once the dog script has started; the scripts queue their first actions here. */
    open fun onStart() {}

    /**
     * Empty hook; doFinish calls it first, before doDispose.
     */
    open fun doDetach() {}

    /**
     * Drops the current command and rests. The call goes through the overridden setAction, so it
     * also disarms any pending catch.
     */
    private fun restartIdle() {
        removeCmd()
        setAction(ReturnAction())
    }

    private fun resetPose() = clearTracks()

    /**
     * Clears only moveSpeed. Callers that also need the dog to stand still zero velocity
     * separately.
     */
    private fun resetMovement() {
        moveSpeed = 0f
    }

    /**
     * BY_DIRECTION turns the dog to match its travel direction. BY_ANIMATION leaves turning to the
     * clips; RunToOffscreenCommand picks this before its move.
     */
    private fun setAutoTurn(enabled: Boolean) {
        turnMode = if (enabled) TurnMode.BY_DIRECTION else TurnMode.BY_ANIMATION
    }

    private fun setTurnSpeed(value: Float) {
        angleTolerance = value
    }

    private var runDistance = 0f

    private fun setRunDistance(value: Float) {
        runDistance = value
    }

    /** The village's exits (waypoints) in front of the house and behind it, and grandpa's director. */
    private fun getLocation() = object {
        // Grandpa's actor, whose script getFetchBehavior digs through to reach the fetch game.
        fun getDirector() = villageLandscape.lifePart.grandpaActor
        // RunToOffscreenCommand picks one of these waypoints at random when the dog's world Z is
        // above 450.
        fun getFrontExits() = listOf(22, 24)
        fun getBackExits() = listOf(32)
    }

    /**
     * Track 0's speed for walk/default, which getAnimationLength uses to scale the walk/end
     * timing.
     */
    private fun getWalkTimeScale(): Float = getAnimationSpeed(0, "walk/default")

    /** The clip's time at the given speed, stretched to cover the given share of its distance. */
    private fun fitAnimationLength(animName: String, speed: Float, distanceRatio: Float): Float =
        spineObject.state.getAnimationDuration(animName) * distanceRatio / max(speed, 1e-6f)

    // The dog scripts queue and replace actions under these names.
    fun addScript(action: Action) = addAction(action)

    /**
     * Same effect as addScript and addCommand: the action is appended with addAction.
     */
    fun execute(action: Action) = addAction(action)

    fun addCommand(action: Action) = addAction(action)

    /**
     * Same effect as setCurrentAction: the action goes through the overridden setAction, which
     * clears catchReady.
     */
    fun setCmd(action: Action) = setAction(action)

    fun setCurrentAction(action: Action) = setAction(action)

    protected val random get() = seededRandom

    /** Whether the dog stays shown when the script ends. */
    var visibleOnExit: Boolean
        get() = !disappearOnFinish
        set(value) {
            disappearOnFinish = !value
        }

    /**
     * Queues a wait of the given milliseconds behind the actions already queued.
     */
    fun waitMillis(ms: Long) = addWait(ms)

    /** Queues the clip; playNow cuts in rather than waiting for the current clip (as PlayAnimationAction). */
    fun queueAnimation(animName: String, playNow: Boolean = false) = addAction(PlayAnimationAction(animName, playNow))

    /**
     * Can only widen flipping: canFlip is true when this flag is set or when the base class
     * already allows it.
     */
    private var flipEnabled = false

    fun setFlipEnabled(enabled: Boolean) {
        flipEnabled = enabled
    }

    override fun canFlip(): Boolean = flipEnabled || super.canFlip()

    /**
     * Index 15 plays idle/seat_default once on track 0.
     */
    fun IdleCommand() = AnimationCommand(15)

    /**
     * Index 13 plays idle/getting_up once on track 0.
     */
    fun StandUp() = AnimationCommand(13)

    open fun onResume() {}

    /**
     * The base script's flags as an Int.
     */
    protected val interactionCode get() = flags.toInt()

    /** The scene the dog plays with another actor, if any. */
    val currentScene get() = currentPairedScene

    /**
     * The scene is stored before start() runs, so currentScene already returns it during the
     * scene's own start.
     */
    fun startScene(scene: PairedScene) {
        currentPairedScene = scene
        scene.start()
    }

    fun isFetching(): Boolean = fetching

    /** The grandparent the dog lies by, whom the benches answer; none outside that visit. */
    open val visitedHuman: Character? get() = null

    /**
     * Walks director actor, then GrandpaDirector, then its script, using safe casts. The result is
     * null whenever grandpa's script is not a GrandpaDirector or that director's script is not a
     * DogFetchBehavior.
     */
    private fun getFetchBehavior(): DogFetchBehavior? {
        val script = getLocation().getDirector().script
        val sceneScript = script as? GrandpaDirector
        return sceneScript?.script as? DogFetchBehavior
    }

    private fun getStickActor(): ActorHandle? = getFetchBehavior()?.stickActor

    /**
     * Shows or hides the sausage drawn on the dog's own skeleton by setting that slot's alpha to 1
     * or 0.
     */
    private fun setSausageVisible(value: Boolean) {
        sausageVisible = value
        val color = ColorMath.fromAlpha(if (value) 1f else 0f)
        spineObject.setSlotColorTransform("Dog_profile-sausage_1", color)
    }

    /**
     * Writes an eight-value color transform to the stick slot whose fourth value is the stored
     * alpha and whose last four are zero. Every stick fade in this class passes through here.
     */
    private fun setStickAlpha(value: Float) {
        stickAlpha = value
        spineObject.setSlotColorTransform(
            "Stick-stick",
            floatArrayOf(1f, 1f, 1f, stickAlpha, 0f, 0f, 0f, 0.0f)
        )
    }

    /**
     * Subclasses may override this to handle more events; the default handles only the fetch
     * events.
     */
    open fun handleEvent(event: EventBus.Event) = handleFetchEvent(event)

    /**
     * Each branch only appends actions with addScript, apart from the resets in start and finish.
     * As a result, events that arrive while earlier fetch steps are still queued line up behind
     * them.
     */
    fun handleFetchEvent(event: EventBus.Event) {
        when (event.getName()) {
            "dog_fetch_start" -> {
                // The stick skeleton goes on the Stick-stick slot under the name stick. The Y
                // offset is divided by the actor's scale so that the attach point stays fixed in
                // world units.
                attachSkeletonToSlot(
                    "Stick-stick",
                    "Stick/stick",
                    0f,
                    DogFetchBehavior.getStickAttachOffset().getCoords()[1] / actor.getScale(),
                    -20f,
                    0f,
                    0f,
                    0f,
                    0f,
                    0f,
                    true,
                    "stick"
                )
                setStickAlpha(0f)
                setSausageVisible(false)
                // The event value is read as unsigned bit flags.
                val flags = event.getValue().toUInt()
                fetching = true
                restartIdle()
                // Bit 1: place the dog at the first waypoint right away instead of walking there
                if ((flags and 1u) != 0u) {
                    // Jumps straight to waypoint 0, 30 units deeper, with zero velocity and a
                    // cleared pose, facing direction 2. This ends where the walking branch below
                    // ends.
                    val firstWaypoint = waypointsSet.getNode(0).position
                    actor.setWorldX(firstWaypoint.getCoords()[0])
                    actor.setWorldZ(firstWaypoint.getCoords()[1] + 30f)
                    velocity.getComponents()[0] = 0f
                    velocity.getComponents()[1] = 0f
                    velocity.getComponents()[2] = 0f
                    resetPose()
                    direction = 2
                    updateDirection()
                } else {
                    // The walk in: start moving, route through waypoint 5, turn to direction 2,
                    // switch to walk mode, then step to waypoint 0 at offset (0, 30).
                    addScript(StartMoveAction(true))
                    addScript(RouteAction(5, Vec2(0f, 30f), true))
                    addScript(TurnAction(2))
                    addScript(SetModeAction("walk"))
                    addScript(MoveAction(0, MoveAction.MoveType.MOVE_OFFSET).apply { setOffset(Vec2(0f, 30f)) })
                }
                // Both branches finish by sitting down.
                addScript(PlayAnimationAction("idle/seat_start", true))
                setCmd(ReturnAction())
            }
            "dog_fetch_finish" -> {
                // The stick is detached even when no fetch is running. The state reset below runs
                // only for a fetch that started, so a stray finish event does not restart the
                // idle.
                detachSkeletonFromSlot("stick", "Stick-stick")
                if (fetching) {
                    fetching = false
                    setStickAlpha(0f)
                    restartIdle()
                }
            }
            "dog_fetch_sausage" -> {
                // Waits one second, runs to waypoint 1 at the sausage offset that DogFetchBehavior
                // gives, then eats.
                addScript(DelayAction(1000))
                addScript(RunModeAction(true))
                addScript(SetModeAction("walk"))
                addScript(MoveAction(1, MoveAction.MoveType.MOVE_OFFSET).apply { setOffset(Vec2(DogFetchBehavior.getSausageOffsetX(), 27)) })
                addScript(EatSausageCommand())
            }
            "dog_fetch_jump" -> {
                // Waits 1.5 seconds and jumps, which arms the catch. The dog then runs back to
                // waypoint 1 at (-90, 27), slows to a walk, turns to face, and puts the stick down
                // with HeadCommand.
                addScript(DelayAction(1500))
                addScript(JumpCommand())
                addScript(RunModeAction(true))
                addScript(MoveAction(1, MoveAction.MoveType.MOVE_OFFSET).apply { setOffset(Vec2(-90, 27)) })
                addScript(RunModeAction(false))
                addScript(FaceAction(false))
                addScript(HeadCommand())
            }
            "dog_fetch_catch" -> {
                // The first catch after arming is the only one that counts. JumpCommand and
                // TakeStickCommand can each send this event more than once, and any later sends
                // find catchReady false and do nothing.
                if (catchReady) {
                    eventDispatcher.dispatch()
                    catchReady = false
                    setStickAlpha(1f)
                }
            }
            "dog_fetch_throwover_start" -> {
                // After 0.75 seconds the head overlays are switched off and the current tail and
                // head clips are allowed to end. The dog then turns to side 0 and runs to waypoint
                // 23.
                addScript(DelayAction(750))
                addScript(AllowHeadCommand(false))
                addScript(WaitTailCommand())
                addScript(WaitHeadCommand())
                addScript(TurnToRunCommand(0))
                addScript(
                    MoveAction(
                        23,
                        MoveAction.MoveType.MOVE_OFFSET
                    ).apply { setOffset(Vec2(0f, 30f)) }
                )
                addScript(StopMoveCommand())
                // The stick's spot is waypoint 5, shifted left by the event value. For example, a
                // value of 40 gives an offset of (-40, 30).
                addScript(
                    MoveAction(
                        5,
                        MoveAction.MoveType.MOVE_OFFSET
                    ).apply { setOffset(Vec2(-event.getValue(), 30)) }
                )
                // Picks up the stick, switches the head overlays back on, turns to side 1 and
                // carries the stick back through waypoint 23. The dog then runs to waypoint 1 at
                // (-90, 27) and drops the stick, as in the jump branch.
                addScript(TakeStickCommand())
                addScript(AllowHeadCommand(true))
                addScript(TurnToRunCommand(1))
                addScript(
                    MoveAction(
                        23,
                        MoveAction.MoveType.MOVE_OFFSET
                    ).apply { setOffset(Vec2(0f, 30f)) }
                )
                addScript(RunModeAction(true))
                addScript(
                    MoveAction(
                        1,
                        MoveAction.MoveType.MOVE_OFFSET
                    ).apply { setOffset(Vec2(-90, 27)) }
                )
                addScript(RunModeAction(false))
                addScript(FaceAction(false))
                addScript(HeadCommand())
            }
            "dog_fetch_go_to_initial" -> {
                addScript(AllowHeadCommand(false))
                // One of two ways back, picked by headRoll. The first walks to waypoint 1, waits
                // for the overlays, turns to direction 1 and starts moving. The second waits for
                // the overlays and turns to side 0 with TurnToRunCommand.
                if (headRoll.nextBoolean()) {
                    addScript(
                        MoveAction(
                            1,
                            MoveAction.MoveType.MOVE_OFFSET
                        ).apply { setOffset(Vec2(0f, 27f)) }
                    )
                    addScript(WaitTailCommand())
                    addScript(WaitHeadCommand())
                    addScript(TurnAction(1))
                    addScript(StartMoveAction(true))
                } else {
                    addScript(WaitTailCommand())
                    addScript(WaitHeadCommand())
                    addScript(TurnToRunCommand(0))
                }
                // Both ways then meet at waypoint 5 and end seated at waypoint 0, as at the fetch
                // start.
                addScript(
                    MoveAction(
                        5,
                        MoveAction.MoveType.MOVE_OFFSET
                    ).apply { setOffset(Vec2(0f, 30f)) }
                )
                addScript(WaitTailCommand())
                addScript(WaitHeadCommand())
                addScript(TurnAction(2))
                addScript(StopMoveCommand())
                addScript(
                    MoveAction(
                        0,
                        MoveAction.MoveType.MOVE_OFFSET
                    ).apply { setOffset(Vec2(0f, 30f)) }
                )
                addScript(PlayAnimationAction("idle/seat_start", true))
                addScript(AllowHeadCommand(true))
            }
            "dog_fetch_pet" -> {
                // Head overlays stay off for the length of the petting, so they cannot cover it.
                addScript(AllowHeadCommand(false))
                addScript(PetCommand())
                addScript(AllowHeadCommand(true))
            }
        }
    }

    /**
     * Returns a speed for clip name at progress f, on the same scale as walkFactor and runSpeed.
     * Clips not listed here fall back to the base curve.
     */
    override fun blendParam(name: String, f: Float): Float {
        return when {
            // idle/shakes_off stands still until 82% of the clip, then moves at walk speed.
            name == idleAnimations[6] ->
                if (f > 0.82f) walkFactor else 0f

            name == "walk/end" ->
                if (f < 25f / 28f) walkFactor
                else {
                    // After 25/28 of walk/end the speed falls linearly to zero. For example, at f
                    // = 0.946, about halfway between 0.893 and 1, it returns half of walkFactor.
                    val k = MathUtils.inverseLerp(f, 25f / 28f, 1f)
                    walkFactor + (0f - walkFactor) * k
                }

            name == "run/end" ->
                if (f < 5f / 6f) {
                    // run/end starts at runSpeed and ramps towards walkFactor. From 5/6 of the
                    // clip it falls from walkFactor to zero.
                    val k = MathUtils.inverseLerp(f, 0f, 11f / 36f)
                    runSpeed + (walkFactor - runSpeed) * k
                } else {
                    val k = MathUtils.inverseLerp(f, 5f / 6f, 1f)
                    walkFactor + (0f - walkFactor) * k
                }

            name == idleAnimations[3] ->
                walkFactor * 0.8f

            name == "walk/stay" ->
                0f

            // The jump moves at runSpeed for the first 4/11 of the clip and at walkFactor after
            // that, both scaled by track 0's timeScale. checkNotNull throws IllegalStateException
            // if track 0 is empty.
            name == idleAnimations[0] -> {
                val entry = checkNotNull(trackAnimations()[0])
                val scale = entry.timeScale
                val base = if (f < 4f / 11f) runSpeed else walkFactor
                base * scale
            }

            name == "entrance_script/start_run" ||
                    name == "entrance_script/run" ||
                    name == "entrance_script/end_run" ||
                    name == "entrance_script/walking" -> 40f

            // Slows from 40 at the start of the clip to 0 at its end. For example, f = 0.25 gives
            // 30.
            name == "entrance_script/turn_walking_start" ->
                40f * (1f - f)

            else -> super.blendParam(name, f)
        }
    }

    /**
     * Adds idleAnimations 3 through 13, from idle/sniffing to idle/getting_up, to the base set.
     */
    override fun getSpecialTransitions(): Set<String> {
        val baseTransitions = super.getSpecialTransitions()
        val dogTransitions: Set<String> = setOf(
            idleAnimations[3],
            idleAnimations[4],
            idleAnimations[5],
            idleAnimations[6],
            idleAnimations[7],
            idleAnimations[8],
            idleAnimations[9],
            idleAnimations[10],
            idleAnimations[11],
            idleAnimations[12],
            idleAnimations[13]
        )
        return baseTransitions + dogTransitions
    }

    override fun getAnimationSpeed(track: Int, name: String): Float {
        // Both jump clips always play at speed 1, ignoring the base speed logic.
        return if (name != idleAnimations[0] && name != idleAnimations[1]) super.getAnimationSpeed(track, name) else 1.0f
    }

    override fun getBaseSpeedMultiplier(): Float = BuildFlags.speedFactor()

    override fun setAction(v: Action) {
        // Any switch of the running action through this method disarms a pending catch.
        catchReady = false
        // Resting with nothing queued is the dog's idle state, which grandpa's fetch game waits for.
        if (v is ReturnAction && cmds.isEmpty()) v.type = IdleAction::class
        super.setAction(v)
    }

    override fun onEvent(e: Any?) {
        // The unchecked cast throws ClassCastException for anything other than an EventBus.Event.
        val event = e as EventBus.Event
        handleEvent(event)
    }

    override fun playAnimation(
        track: Int,
        name: String,
        loop: Boolean,
        queue: Boolean,
        reverse: Boolean,
        delay: Float,
        mix: Float,
    ): SpineTrackEntry? {
        // Track 0's entry is read before the play call, so the check below can tell whether the
        // body clip really changed.
        val originalEntry = trackAnimations()[0]
        val result = super.playAnimation(track, name, loop, queue, reverse, delay, mix)
        // When the body animation changes, pick the overlay animations for the tail and head tracks
        if (track == 0 && originalEntry != trackAnimations()[0] && !queue) {
            // While fetching, the tail is always happy at normal speed. Otherwise one of three
            // tails is picked, and the happy one gets a timeScale between 0.4 and 0.6.
            val tailAnimation: Pair<String, Float> = if (fetching) {
                Pair("idle/track/tail_happy", 1f)
            } else {
                listOf(
                    Pair("idle/track/tail_1", 1f),
                    Pair("idle/track/tail_2", 1f),
                    Pair("idle/track/tail_happy", Random.Default.nextFloat() * 0.2f + 0.4f)
                ).random(Random.Default)
            }

            // Order of priority: a visible stick means the looping head_stick clip, then the fetch
            // heads, then the walk heads, then the default head for the current base. The Boolean
            // in each pair is the loop flag passed to playAnimation.
            var headAnimation: Pair<String, Boolean> = if (stickAlpha > 0.5f) {
                Pair("idle/track/head_stick", true)
            } else if (fetching) {
                listOf(
                    "idle/track/head_2" to false,
                    "idle/track/head_barks" to false,
                    "idle/track/head_breath" to false
                ).random(Random.Default)
            } else if (animationBase == "walk") {
                listOf(
                    "${animationBase}/track/default_head" to false,
                    "idle/track/head_1" to false,
                    "idle/track/head_2" to false,
                    "idle/track/head_3" to false,
                    "idle/track/head_4" to false,
                    "idle/track/head_5" to false,
                    "idle/track/head_back_7" to false,
                    "idle/track/head_back_8" to false,
                    "idle/track/head_barks" to false,
                    "walk/track/default_sniff_short" to false,
                    "walk/track/default_sniff_short2" to false
                ).random(Random.Default)
            } else {
                listOf(
                    "${animationBase}/track/default_head" to false,
                    "idle/track/head_barks" to false
                ).random(Random.Default)
            }

            // While walking or standing, the tail track is faded out, and outside a fetch the head
            // is replaced by a random walkTracks clip.
            if (setOf("walk/default", "walk/stay").contains(trackNames()[0])) {
                if (!fetching) {
                    headAnimation = walkTracks.random(Random.Default) to false
                }
                stopAnimation(1, 0.1f)
                if (timingEnabled) {
                    // The head clip plus walk/track/02_head_up must fit in the time
                    // estimateMoveTime returns, or head overlays are switched off until
                    // AllowHeadCommand(true). For example, a 1.2 s head clip and a 0.8 s head-up
                    // clip at speed 1 need 2 s, so an estimate of 1.5 s clears headAllowed.
                    val inertia: Float = estimateMoveTime()
                    val headSpeed: Float = getBaseSpeedMultiplier() * getAnimationSpeed(2, headAnimation.first)
                    val animationEnd =
                        (spineObject.state.getAnimationDuration(headAnimation.first) + spineObject.state.getAnimationDuration("walk/track/02_head_up")) / headSpeed
                    headAllowed = headAllowed && inertia >= animationEnd
                }
                if (headAllowed) {
                    // The head clip plays first, and head_up is queued behind it on track 2.
                    playAnimation(2, headAnimation.first, headAnimation.second, false, false, 0f, mix)
                    playAnimation(2, "walk/track/02_head_up", false, true)
                }
            } else if (trackNames()[0] == "run/default") {
                // While running, the tail loops, and the head plays only if it ends within the
                // move estimate. Otherwise the head track is faded out, over 0.1 s when mix is not
                // finite.
                playAnimation(1, tailAnimation.first, true, false, reverse, 0f, mix)
                trackAnimations()[1]?.timeScale = tailAnimation.second
                if (timingEnabled) {
                    val inertia: Float = estimateMoveTime()
                    val headSpeed: Float = getBaseSpeedMultiplier() * getAnimationSpeed(2, headAnimation.first)
                    val headEnd = spineObject.state.getAnimationDuration(headAnimation.first) / headSpeed
                    headAllowed = headAllowed && (inertia > headEnd)
                }
                if (headAllowed) {
                    playAnimation(2, headAnimation.first, headAnimation.second, false, reverse, 0f, mix)
                } else {
                    stopAnimation(2, if (mix.isFinite()) mix else 0.1f)
                }
            } else if (setOf(
                    "walk/start",
                    "walk/end",
                    "run/start",
                    "run/end",
                    "run/walk_run",
                    "run/run_walk"
                ).contains(trackNames()[0])
            ) {
                // During starts, ends and gait changes only a held stick keeps a head overlay. The
                // tail and head tracks are otherwise left as they were.
                if (stickAlpha > 0.5f) {
                    playAnimation(2, headAnimation.first, headAnimation.second, false, reverse, 0f, mix)
                }
            } else if (trackNames()[0].startsWith("idle/") && !trackNames()[0].startsWith("idle/new")) {
                playAnimation(1, tailAnimation.first, true, false, reverse, 0f, mix)
                stopAnimation(2, if (mix.isFinite()) mix else 0.3f)
                trackAnimations()[1]?.timeScale = tailAnimation.second
            } else if (trackNames()[0] == idleAnimations[0]) {
                stopAnimation(1, if (mix.isFinite()) mix else 0.2f)
                playAnimation(2, idleAnimations[1], false, false)
            } else if (trackNames()[0].startsWith("walk/turn")) {
                stopAnimation(1, if (mix.isFinite()) mix else 0.35f)
                stopAnimation(2, if (mix.isFinite()) mix else 0.35f)
            } else if (trackNames()[0] == "run/turn") {
                stopAnimation(1)
                stopAnimation(2)
            } else {
                stopAnimation(2)
            }
        }
        return result
    }

    /**
     * The first matching rule wins, so the order matters. For example, idle/sniffing to
     * walk/default returns 0.1 before the general idle-to-walk rule of 0.7 is reached.
     */
    override fun getTransitionDelay(cur: String, next: String): Float {
        if (cur.startsWith("entrance_script/")) {
            return 0f
        }
        if (cur == "walk/stay" && next.startsWith("walk/turn")) {
            return 0.3f
        }
        if (cur == "walk/default" && next.startsWith("walk/turn")) {
            return 0.1f
        }
        if (cur == "run/default" && next == "run/turn") {
            return 0.1f
        }
        if (cur.startsWith("idle/") && next == "walk/old/turn_walk_run_walk") {
            return 0f
        }
        if (cur == "run/start" && next == "run/default") {
            return 0.2f
        }
        if (cur == "run/default" && next == "run/end") {
            return 0.25f
        }
        if (cur == "run/end" && next == "walk/stay") {
            return 0.25f
        }
        if (cur == "run/default" && next == "walk/default") {
            return 0.25f
        }
        if (cur == "walk/default" && next.startsWith("walk/stay")) {
            return 0.3f
        }
        if (cur == "walk/stay" && next.startsWith("walk/default")) {
            return 0.6f
        }
        if (cur == idleAnimations[3] && next == "walk/default") {
            return 0.1f
        }
        if (cur == idleAnimations[1] && next == "idle/track/head_stick") {
            return 0.2f
        }
        if (next == idleAnimations[1]) {
            return 0.3f
        }
        if (next == idleAnimations[14]) {
            return 0f
        }
        // This must stay ahead of the general idle-to-jump rule, or idle/seat would get 0.3
        // instead of 0.5.
        if (cur == "idle/seat" && next == idleAnimations[0]) {
            return 0.5f
        }
        if (cur.startsWith("idle/") && next == idleAnimations[0]) {
            return 0.3f
        }
        if (cur.startsWith("idle/") && next == "run/start") {
            return 0.3f
        }
        if (cur.startsWith("idle/") && next == "walk/default") {
            return 0.7f
        }
        if (cur == idleAnimations[0] && next == "run/end") {
            return 0.2f
        }
        if (next.startsWith("walk/track/")) {
            return 0.35f
        }
        // Also matches idle/track/head_stick_up, which returns 0 here rather than the 0.5 of the
        // head rule below.
        if (next.startsWith("idle/track/head_stick")) {
            return 0f
        }
        return if (next.startsWith("idle/track/tail_") || next.startsWith("idle/track/head_")) {
            0.5f
        } else {
            super.getTransitionDelay(cur, next)
        }
    }

    /**
     * The two end clips get a length fitted to the distance covered under their blendParam speed
     * curve. Every other clip returns its plain duration.
     */
    fun getAnimationLength(animName: String): Float {
        if (animName == "walk/end") {
            val speed = walkFactor
            // Distance is walkFactor over the first 25/28, plus MathUtils.integrate over the ramp
            // down to zero.
            val distWalk = speed * (25f / 28f) +
                MathUtils.integrate(Vec2(25f / 28f, speed), Vec2(1f, 0f))
            val timeWalk = speed * getWalkTimeScale()

            return fitAnimationLength(animName, timeWalk, distWalk / speed) * 0.5f
        } else if (animName == "run/end") {
            // The three parts follow the run/end segments: a ramp over 11/36, constant walk speed
            // for 19/36, which ends at 5/6, and a ramp to zero over the last 1/6.
            val distRun = MathUtils.integrate(Vec2(0f, runSpeed), Vec2(11f / 36f, walkFactor)) +
                walkFactor * (19f / 36f) +
                MathUtils.integrate(Vec2(5f / 6f, walkFactor), Vec2(1f, 0f))

            return fitAnimationLength(animName, runSpeed, distRun / runSpeed)
        } else {
            return spineObject.state.getAnimationDuration(animName)
        }
    }

    open fun doAttach() {
        // Debug builds or an enabled debug flag show the pivot spot attachment on the skeleton.
        if (BuildFlags.isDebug() || isDebugEnabled) {
            spineObject.skeleton.setAttachment("pivot", "spot")
        }
    }

    /**
     * Unsubscribes, removes the stick from the dog, and cancels grandpa's fetch if one was still
     * running.
     */
    open fun doDispose() {
        eventBus.unsubscribe(this)
        detachSkeletonFromSlot("stick", "Stick-stick")
        val fetchBehavior = getFetchBehavior()
        if (fetching && fetchBehavior != null) {
            fetchBehavior.cancelFetch(true)
        }
    }

    /**
     * Runs doDetach, then doDispose, then the base finish, and unsubscribes from the bus once more
     * at the end.
     */
    override fun doFinish() {
        doDetach()
        doDispose()
        super.doFinish()
        eventBus.unsubscribe(this)
    }

    override fun doStart() {
        super.doStart()
        // All eight fetch events are subscribed before onStart, so actions queued there already
        // receive fetch events.
        eventBus.subscribe("dog_fetch_start", this)
        eventBus.subscribe("dog_fetch_finish", this)
        eventBus.subscribe("dog_fetch_sausage", this)
        eventBus.subscribe("dog_fetch_jump", this)
        eventBus.subscribe("dog_fetch_catch", this)
        eventBus.subscribe("dog_fetch_throwover_start", this)
        eventBus.subscribe("dog_fetch_go_to_initial", this)
        eventBus.subscribe("dog_fetch_pet", this)
        doAttach()
        onStart()
    }

    override fun doInit() {
        // The dog starts hidden with no sausage. Commands such as AnimationCommand and HowlCommand
        // show it again.
        actor.setVisible(false)
        setSausageVisible(false)
        super.doInit()
        // Throws IllegalStateException if the actor's scale differs from this value by 1e-6 or
        // more.
        check(abs(actor.getScale() - 0.09374999f) < 1e-06f)
    }

    override fun doTick(deltaMs: Long) {
        super.doTick(deltaMs)
        // While resting, a fresh ReturnAction is set on every tick. Through setAction this also
        // keeps catchReady off and marks the rest as an IdleAction whenever cmds is empty.
        if (currentCmd is ReturnAction) {
            setCmd(ReturnAction())
        }
        // The step is capped at 0.1 s, so a 250 ms frame counts as 0.1 s.
        val deltaSec = min(deltaMs * 0.001f, 0.1f)
        if (zLerpTime > 0.0f) {
            zLerpTime -= deltaSec
            // Ease the depth towards the target
            val worldZ = actor.getWorldZ()
            // Each step closes the depth gap by the factor exp(-3·dt). At dt = 0.1 about 74% of
            // the gap remains. The easing runs only while zLerpTime is positive, and this class
            // only reads zLerpTime and zTarget.
            actor.setWorldZ(zTarget + (worldZ - zTarget) * exp(-deltaSec * 3f))
        }
    }

    /**
     * Plays idleAnimations[animationIndex] once on track 0 and advances that track on each update.
     */
    inner class AnimationCommand(private val animationIndex: Int) : Action() {
        private val label: String = "action"

        override val name: String get() = label

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }

        override fun enter() {
            // Indices 16 and 17, the two petting clips, clear the pose first.
            if (animationIndex == 16 || animationIndex == 17) {
                resetPose()
            }
            actor.setVisible(true)
            playAnimation(0, idleAnimations[animationIndex], false)
        }
    }

    inner class AllowHeadCommand(private val allowed: Boolean) : Action() {
        private val label: String = "allowHead($allowed)"

        override val name: String get() = label

        /**
         * Sets the head flag and ends at once, so it takes no time in the queue.
         */
        override fun enter() {
            headAllowed = allowed
            this@Dog.setCmd(ReturnAction())
        }
    }

    inner class BarksCommand : Action() {
        private val label: String = "barks"

        override val name: String get() = label

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }

        override fun enter() {
            // Queued behind the current body clip. The dog_bark event is sent at entry, not when
            // the bark plays.
            playAnimation(0, idleAnimations[5], false, true)
            eventBus.dispatch(EventBus.Event("dog_bark", this@Dog))
        }
    }

    inner class EatSausageCommand : Action() {
        private val label: String = "eatSausage"

        override val name: String get() = label

        override fun update(dt: Float) {
            // The block given to updateTrack hides the dog's sausage slot again.
            updateTrack(0, dt) {
                setSausageVisible(false)
            }
        }

        override fun enter() {
            // The world sausage is hidden and the sausage on the dog is shown in the same step, so
            // the sausage looks like it passes into the dog's mouth.
            val fetchBehavior = getFetchBehavior()
            if (fetchBehavior != null) {
                fetchBehavior.sausageActor?.setVisible(false)
            }
            setSausageVisible(true)
            velocity.getComponents()[0] = 0f
            velocity.getComponents()[1] = 0f
            velocity.getComponents()[2] = 0f
            playAnimation(0, idleAnimations[14], false, false)
        }
    }

    inner class HowlCommand(private val count: Int) : Action() {
        private val label: String = "howl"

        override val name: String get() = label

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }

        override fun enter() {
            actor.setVisible(true)
            velocity.getComponents()[0] = 0f
            velocity.getComponents()[1] = 0f
            velocity.getComponents()[2] = 0f
            // A count of 0 counts as 1. Every pass runs at entry, so a count of 3 queues three
            // howl clips and sends three sounds and three dog_bark events in the same frame.
            for (i in 0 until if (count == 0) 1 else count) {
                playVillageSound("village_dog_howl")
                playAnimation(0, idleAnimations[11], false, true)
                eventBus.dispatch(EventBus.Event("dog_bark", this@Dog))
            }
        }
    }

    inner class JumpCommand : Action() {
        private val label: String = "jump"

        override val name: String get() = label

        override fun update(dt: Float) {
            // The block given to updateTrack sends a catch, which counts only if catchReady is
            // still armed.
            updateTrack(0, dt) {
                handleFetchEvent(EventBus.Event("dog_fetch_catch", this@Dog))
            }
        }

        override fun enter() {
            // The jump is queued behind the current clip, and the stick starts hidden until the
            // catch sets its alpha to 1.
            playAnimation(0, idleAnimations[0], false, true)
            setStickAlpha(0f)
            offset = worldPosition
            catchReady = true
        }
    }

    inner class PetCommand : Action() {
        private val label: String = "pet"

        override val name: String get() = label

        override fun update(dt: Float) {
            // requireNotNull throws IllegalArgumentException if there is no fetch behavior.
            val fetchBehavior = requireNotNull(getFetchBehavior())
            // The dog eases towards a point 65 units left of the fetch behavior and 1 unit deeper.
            // With decay factor exp(-2·dt), a 0.1 s step leaves about 82% of the gap.
            val target = fetchBehavior.worldPosition
            target.getCoords()[0] = target.getCoords()[0] + -65
            target.getCoords()[1] = target.getCoords()[1] + 1.0f
            val decay = -dt * 2f
            actor.setWorldX(target.getCoords()[0] + (actor.getWorldX() - target.getCoords()[0]) * exp(decay))
            actor.setWorldZ(target.getCoords()[1] + (actor.getWorldZ() - target.getCoords()[1]) * exp(decay))
            updateTrack(0, dt)
        }

        override fun enter() {
            // walk/end plays first and seat_start is queued behind it.
            playAnimation(0, "walk/end", false)
            playAnimation(0, idleAnimations[7], false, true)
        }
    }

    inner class HeadCommand : Action() {
        private val label: String = "putStick"

        override val name: String get() = label

        override fun update(dt: Float) {
            // checkNotNull throws IllegalStateException if track 2 is empty.
            val trackEntry = checkNotNull(trackAnimations()[2])
            // t is the head clip's progress through its current loop, kept between 0 and 1.
            val t = min(max((trackEntry.trackTime / trackEntry.trackDuration) % 1.0f, 0.0f), 1.0f)
            // The stick fades from alpha 1 at t = 0.45 to alpha 0 at t = 0.55, so t = 0.5 gives
            // 0.5.
            setStickAlpha(MathUtils.inverseLerp(t, 0.55f, 0.45f))
            val stickActor = getStickActor()
            // Once the stick in the mouth is mostly faded out, the world stick is placed at the
            // drop offset next to the dog, one unit deeper, upright and shown. This repeats on
            // every update.
            if (stickActor != null && stickAlpha < 0.5f) {
                stickActor.setWorldX(actor.getWorldX() + DogFetchBehavior.getStickDropOffset().getCoords()[0])
                stickActor.setWorldY(DogFetchBehavior.getStickDropOffset().getCoords()[1])
                stickActor.setWorldZ(actor.getWorldZ() + 1.0f)
                stickActor.setRotation(0.0f)
                stickActor.setVisible(true)
            }
            updateTrack(2, dt) {
                setStickAlpha(0.0f)
            }
        }

        override fun enter() {
            playAnimation(0, "walk/stay", false, false)
            playAnimation(2, "idle/track/head_stick_down", false, false)
        }
    }

    inner class RunFromOffscreenCommand(private val offscreenIndex: Int) : Action() {
        private val label: String = "runFromOffscreen($offscreenIndex)"

        override val name: String get() = label

        /**
         * Places the dog at the waypoint's depth and at the screen-side X from the container's
         * origin. The dog is then moved 50 units left and kept at least 50 units left of the
         * waypoint. For example, if the shifted X is 400 and the waypoint is at 300, X becomes
         * 250.
         */
        override fun enter() {
            val spot = waypointsSet.getNode(offscreenIndex).position
            val global = Vec2(0f, 0f)
            actor.setWorldZ(spot.getCoords()[1])
            actor.setScreenX(container.globalToLocal(global).getCoords()[0])
            actor.setWorldX(actor.getWorldX() - 50f)
            actor.setWorldX(min(actor.getWorldX(), spot.getCoords()[0] - 50f))
            direction = 2
            updateDirection(false)
            // The dog runs at runSpeed in direction 2. Only moveSpeed is zeroed after this, so the
            // velocity set here stays as it is. The command then ends at once.
            velocity.getComponents()[0] = runSpeed * Direction.sign(direction)
            velocity.getComponents()[2] = 0f
            resetMovement()
            this@Dog.setCmd(ReturnAction())
        }
    }

    inner class RunToOffscreenCommand : Action() {
        private var targetIndex: Int = 0
        private lateinit var cmdMove: MoveAction
        private val label: String = "runToOffscreen"

        override val name: String get() = label

        /**
         * Drives its own MoveAction by hand and ends once the dog is more than 50 units off
         * screen.
         */
        override fun update(dt: Float) {
            cmdMove.update(dt)
            if (isOffScreen(50f)) {
                this@Dog.setCmd(ReturnAction())
            }
        }

        override fun enter() {
            // Deeper than 450 means the front of the house, which has exits 22 and 24. Otherwise
            // the dog leaves by exit 32.
            targetIndex = if (actor.getWorldZ() > 450f) {
                getLocation().getFrontExits().random()
            } else {
                getLocation().getBackExits().random()
            }
            resetMovement()
            setAutoTurn(false)
            // The inner move gets this command's stage before enter. update must not run before
            // enter, because cmdMove is lateinit and would throw.
            cmdMove = MoveAction(targetIndex, MoveAction.MoveType.MOVE)
            cmdMove.stage = stage
            cmdMove.enter()
        }
    }

    inner class ScratchCommand(private val count: Int = 1) : Action() {
        private val label: String = "scratch"

        override val name: String get() = label

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }

        override fun enter() {
            // The sound plays once however many scratches are queued.
            playVillageSound("village_dog_scratching")
            // A count of 0 is treated as 1; the later passes queue behind the first.
            for (i in 0 until max(count, 1)) playAnimation(0, idleAnimations[4], false, i > 0)
        }
    }

    inner class TakeStickCommand : Action() {
        private val label: String = "takeStick"

        override val name: String get() = label

        /**
         * Each frame the held stick is pulled towards the mouth and faded in. The catch fires
         * either at full alpha or when the head clip ends, whichever comes first.
         */
        override fun update(dt: Float) {
            val headEntry = trackAnimations()[2]
            val stickActor = getStickActor()
            if (headEntry != null && catchReady && stickActor != null) {
                // Pull the stick towards the dog's mouth
                val worldX = stickActor.getWorldX()
                val targetX = actor.getWorldX() + DogFetchBehavior.getStickHoldOffset().getCoords()[0]
                // The decay factor is exp(-dt), so after one second about 37% of the gap remains.
                val decay = -dt * 1.0f
                stickActor.setWorldX(targetX + (worldX - targetX) * exp(decay))
                val worldY = stickActor.getWorldY()
                val targetY = actor.getWorldY() + DogFetchBehavior.getStickHoldOffset().getCoords()[1]
                stickActor.setWorldY(targetY + (worldY - targetY) * exp(decay))
                stickActor.setWorldZ(actor.getWorldZ())

                val t = (headEntry.trackTime / headEntry.trackDuration) % 1.0f
                // Alpha rises from 0 at t = 0.45 to 1 at t = 31/60, about 0.517.
                setStickAlpha(MathUtils.inverseLerp(t, 0.45f, 31f / 60f))
                if (stickAlpha > 0.9999f) {
                    handleFetchEvent(EventBus.Event("dog_fetch_catch", this@Dog))
                }
            }

            updateTrack(2, dt) {
                handleFetchEvent(EventBus.Event("dog_fetch_catch", this@Dog))
            }
        }

        override fun enter() {
            // Arms the catch before the head-stick-up clip starts on track 2.
            catchReady = true
            playAnimation(0, "walk/stay", false, false)
            playAnimation(2, idleAnimations[2], false, false)
        }
    }

    inner class TurnToRunCommand(private val side: Int) : Action() {
        private val label: String = "turn2run"

        override val name: String get() = label

        override fun update(dt: Float) {
            val entry = trackAnimations()[0]
            // When the turn clip ends, or track 0 is empty, the direction flips and the dog moves
            // at a quarter of moveSpeed in the new direction.
            if (entry == null || entry.isComplete()) {
                direction = Direction.opposite(direction)
                velocity = (Transform(moveSpeed * 0.25f * Direction.sign(direction), 0f, 0f))
                updateDirection()
                this@Dog.setCmd(ReturnAction())
            }
        }

        override fun enter() {
            // Already facing the requested side
            if (side == (Direction.sign(direction) + 1) / 2) {
                this@Dog.setCmd(ReturnAction())
            } else {
                resetMovement()
                playAnimation(0, "walk/old/turn_walk_run_walk", false)
            }
        }
    }

    inner class WaitHeadCommand : Action() {
        private val label: String = "waitHead"

        override val name: String get() = label

        override fun update(dt: Float) {
            // The block given to updateTrack cuts the head track off with no fade.
            updateTrack(2, dt) {
                stopAnimation(2, 0f)
            }
        }

        override fun enter() {
            val entry = trackAnimations()[2]
            // A head clip still playing is sped up threefold and waited for. Otherwise the head
            // track fades out over 0.3 s and the command ends at once.
            if (entry != null && !entry.isComplete()) {
                trackAnimations()[2]?.timeScale = 3.0f
            } else {
                stopAnimation(2, 0.3f)
                this@Dog.setCmd(ReturnAction())
            }
        }
    }

    inner class WaitTailCommand : Action() {
        private var tailTimer = 0
        private val label: String = "waitTail"

        override val name: String get() = label

        override fun update(dt: Float) {
            runUntil(dt) {
                // Each update takes off at most 50 ms. At 16 ms a frame the 300 ms wait lasts 19
                // updates, and it never lasts fewer than 6.
                tailTimer -= min(50, (dt * 1000.0f).toInt())
                tailTimer <= 0
            }
        }

        override fun enter() {
            tailTimer = 300
            // The tail fades out over the same 0.3 s the countdown lasts.
            stopAnimation(1, tailTimer * 0.001f)
        }
    }
}
