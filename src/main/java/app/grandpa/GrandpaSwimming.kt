/*
 * Runs a grandpa character's swimming outing as a queue of actions. First, setup builds an opening
 * queue that brings the actor from home, or spawns it at waypoint 18, to the water. When that
 * queue drains, onQueueEmpty adds the jump, a mood-driven number of swim loops, the way back to
 * shore and the walk home. Each inner action plays Spine animations on track 0 and ends when its
 * track entry completes or the actor passes targetX, which the swim states measure from waypoint
 * 18. Two splash skeletons live from onEnter to doFinish, and a rain event rewrites the queue to
 * send the actor home early.
 */
package app.grandpa

import action.Action
import action.DelayAction
import action.EndAction
import action.IdleAction
import action.MoveAction
import action.PauseAction
import action.ReturnAction
import action.SetModeAction
import runtime.Platform
import events.EventBus
import mood.Mood
import geom.Vec2
import rs.lib.mp.spine.SpineObject
import sound.Sound
import actors.ActorHandle
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * The isDuck flag switches animations, movement and the opening and closing sequences to a duck
 * variant throughout. Mood feeds setup's branch choice and the loop count and pause lengths in
 * onQueueEmpty.
 */
class GrandpaSwimming(
    controller: GrandpaDirector,
    actor: ActorHandle,
    private val isDuck: Boolean,
    private val mood: Mood,
    flags: Int = 0,
) :
    GrandpaScene(
        "grandpa_swimming",
        controller,
        actor,
        flags,
    ),
    EventBus.Listener<EventBus.Event> {
    /**
     * Inverse of the scene scale, returned by getAnimationSpeed for the looping swim animations;
     * for example, scale 2 plays them at 0.5 speed.
     */
    private var speedFactor: Float = 1f / scale
    /**
     * Stays null until a duck set-mode state stores a walk or run name. After that,
     * getWalkAnimation returns it and blendParam uses it to choose the speed.
     */
    private var currentAnimation: String? = null
    /**
     * Only its sign is read; positive means the actor travels toward larger X. Each swim state
     * sets it on enter as targetX minus the current X.
     */
    private var swimDirection = 0f
    /**
     * Shared by SwimState and all three duck swim states, and each one overwrites it on enter, so
     * only the running state's value counts.
     */
    private var targetX = 0f
    /**
     * Assigned in onEnter, so any state touching it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var splashActor: ActorHandle
    private val splashSpine: SpineObject
        get() = splashActor.spineObject
    private lateinit var splashLoopActor: ActorHandle
    private val splashLoopSpine: SpineObject
        get() = splashLoopActor.spineObject
    /**
     * Assigned in setup, which must run before JumpState plays it.
     */
    private lateinit var splashSound: Sound

    /**
     * Loads the one-shot splash and the looping splash with their own scale factors; doFinish
     * disposes both.
     */
    override fun onEnter() {
        super.onEnter()
        splashActor =
            loadSkeleton("water_pluh", "animation", 0.78124994f)
        splashLoopActor =
            loadSkeleton("water_splash", "animation", 0.23437499f)
        splashActor.setName("splash")
        splashLoopActor.setName("splash_loop")
    }

    inner class DiveState : Action() {
        override val name = "dive"


        override fun update(dt: Float) {
            // Hides the looping splash every frame, because a swim that ends moving left only
            // zeroes its alpha.
            splashLoopSpine.setAlpha(0f)

            // With no entry on track 0 there is nothing to wait for, so the dive ends at once.
            val te = trackAnimations()[0] ?: run {
                finish()
                return
            }
            val isComplete = te.isComplete()
            if (isComplete) {
                finish()
                return
            }
        }

        override fun enter() {
            playAnimation(0, "swimming/dive", false)
            splashActor.worldX = actor.getWorldX()
            splashActor.worldY = 10f
            // Places the splash at the actor's X and one unit lower in Z than the actor.
            splashActor.worldZ = actor.getWorldZ() - 1f
            splashSpine.state.clearTrack(0)
            // Clears track 0 first, then queues the splash with a delay of 0.3 / 0.5 = 0.6
            // seconds, so it appears partway into the dive.
            splashSpine.state.addAnimation(0, "animation2", false, 0.3f / 0.5f)
        }
    }

    inner class SurfaceState(private val mode: Int) : Action() {
        override val name = "surface"


        override fun update(dt: Float) {
            splashLoopSpine.setAlpha(0f)

            val te = trackAnimations()[0] ?: run {
                finish()
                return
            }
            val isComplete = te.isComplete()
            if (isComplete) {
                finish()
                return
            }
        }

        override fun enter() {
            // Mode 1 faces direction 2 and any other mode faces direction 1; the facing is applied
            // before the float animation starts.
            direction = if (mode == 1) 2 else 1
            updateDirectionStatic()
            playAnimation(0, "swimming/float", false)
            splashActor.worldX = actor.getWorldX()
            splashActor.worldY = 10f
            splashActor.worldZ = actor.getWorldZ() - 1f
            // Uses setAnimation instead of queueing, so the splash restarts even if one is still
            // playing.
            splashSpine.state.setAnimation(0, "animation2", false)
        }
    }

    inner class SwimState(private val distance: Int) : Action() {
        override val name = "swim"


        override fun update(dt: Float) {
            // Moves at 50 × 1.5624999 × walkSpeed units per second; with walkSpeed 1 and dt 0.02
            // that is about 1.56 units per frame.
            actor.setWorldX(actor.getWorldX() + sign(swimDirection) * dt * 50f * 1.5624999f * walkSpeed)

            // Keeps the looping splash about 54.7 units (35 × 1.5624999) behind the actor, on the
            // side it swims away from.
            splashLoopActor.setWorldX(actor.getWorldX() - sign(swimDirection) * 35f * 1.5624999f)
            splashLoopActor.setWorldZ(actor.getWorldZ())
            // The state finishes on the first frame at or past targetX. The overshoot from the
            // last step is not clamped back.
            if (swimDirection > 0f && actor.getWorldX() >= targetX) {
                finish()
                splashLoopActor.setVisible(false)
            } else if (swimDirection < 0f && actor.getWorldX() <= targetX) {
                finish()
                splashLoopSpine.setAlpha(0f)
            }
        }

        override fun enter() {
            // For example, distance 550 puts the target about 859.4 units to the right of waypoint
            // 18's X.
            targetX = waypointsSet.getNode(18).position.data[0] + distance * 1.5624999f
            swimDirection = targetX - actor.getWorldX()

            playAnimation(0, "swimming/swim_start", true)
            playAnimation(0, "swimming/swim", true, true)

            // Starts the looping splash at half alpha and makes it visible. The update above hides
            // it again when the swim ends.
            splashLoopSpine.setAnimation(0, "animation", true, false)
            splashLoopSpine.setAlpha(0.5f)
            splashLoopActor.setVisible(true)
        }
    }

    inner class JumpState : Action() {
        override val name = "jump"


        override fun update(dt: Float) {
            // During the jump the duck keeps being pushed forward at walkFactor × walkSpeed, while
            // the human is braked toward zero velocity at rate 2.
            if (isDuck) {
                applyForceXZ(Vec2(walkFactor * walkSpeed, 0f), 2f, dt)
            } else {
                applyForceXZ(Vec2(0f), 2f, dt)
            }

            val te = trackAnimations()[0] ?: run {
                finish()
                return
            }
            val isComplete = te.isComplete()
            if (isComplete) {
                // The human's landing moves the actor forward 164.06248 units only when the jump
                // animation ends, and shows the splash there. The duck's splash is instead timed
                // from enter.
                if (!isDuck) {
                    actor.setWorldX(actor.getWorldX() + 164.06248f)

                    splashActor.worldX = actor.getWorldX()
                    splashActor.worldY = 10f
                    splashActor.worldZ = actor.getWorldZ()
                    splashActor.setVisible(true)
                    splashSpine.setAnimation(0, "animation", false, false)
                }
                finish()
                return
            }
        }

        override fun enter() {
            val duck = if (isDuck) "duck" else "swimming"

            val fname: String
            val splashOffset: Float
            val frameIndex: Int
            val delay: Long
            // A track name containing run selects the shorter jump after running. With 35 frames
            // the duck's splash fires at (35 / 30) × 1000, about 1166 ms; with 60 frames it fires
            // at 2000 ms.
            if (trackNames[0].contains("run")) {
                fname = "$duck/jump_after_run"
                splashOffset = 250f
                frameIndex = 35
                delay = 850
            } else {
                fname = "$duck/jump_water"
                splashOffset = 280f
                frameIndex = 60
                delay = 1800
            }
            playAnimation(0, fname, false)

            // splashOffset is used only for the duck, placing its splash 250 or 280 units ahead of
            // where the jump begins.
            if (isDuck) {
                splashActor.worldX = actor.getWorldX() + splashOffset
                splashActor.worldY = 10f
                splashActor.worldZ = actor.getWorldZ() - 1f
                // the splash starts when the jump animation reaches the water, at 30 frames per second
                checkNotNull(Platform.mainThread).schedule(
                    { playSplash(this@GrandpaSwimming) },
                    ((frameIndex / 30f) * 1000).toLong()
                )
            } else {
                // The human only gets the sound here, after 850 or 1800 ms; its visual splash
                // comes from update when the jump ends.
                playSoundDelayed(delay, splashSound)
            }
        }

        /**
         * Runs later on the main thread and takes the scene as an argument. Clearing track 0 first
         * makes the splash start from its beginning.
         */
        private fun playSplash(grandpa: GrandpaSwimming) {
            grandpa.playSound(grandpa.splashSound)

            grandpa.splashActor.setVisible(true)
            grandpa.splashSpine.state.clearTrack(0)
            grandpa.splashSpine.state.setAnimation(0, "animation", false)
        }
    }

    inner class ComeAshoreState : Action() {
        override val name = "comeAshore"


        override fun update(dt: Float) {
            // The actor walks left at 33 × 1.5624999 units per second only while the climb-out
            // animation is current, so it stands still during the queued shake.
            if (spineObject.state.getCurrent(0)?.getAnimationName() == "swimming/get_out_of_water") {
                actor.setWorldX(actor.getWorldX() - dt * 33f * 1.5624999f)
            }
            val te = trackAnimations()[0]
            if (te != null && te.isComplete()) {
                finish()
            }
        }

        override fun enter() {
            val stop = Vec2(0f)
            // Zeroes X and Z velocity, the Vec2's two components going to data[0] and data[2], so
            // no force left over from swimming carries the actor on. Y is left unchanged.
            velocity.data[0] = stop.data[0]
            velocity.data[2] = stop.data[1]

            playAnimation(0, "swimming/get_out_of_water", false)
            playAnimation(0, "swimming/shake_after_water", false, true)
        }
    }

    /**
     * The idle loop never completes on its own, so this state's length comes from the delay given
     * to DelayAction; onQueueEmpty passes between 1000 and 5000.
     */
    inner class IdleSwimState(delay: Int) : DelayAction(delay) {
        override val name = "idleSwim"


        override fun enter() {
            playAnimation(0, "swimming/idle", true)
        }
    }

    inner class DuckQuackState : Action() {
        override val name = "duckQuack"


        override fun update(dt: Float) {
            // angleTolerance is set to 0.2 only around this one updateTrack call, then restored so
            // the change does not leak into other states.
            val tolerance = angleTolerance
            angleTolerance = 0.2f

            updateTrack(0, dt)

            angleTolerance = tolerance
        }

        override fun enter() {
            playAnimation(0, "duck/krya_krya", false)
        }
    }

    inner class DuckSwimState(private val distance: Int) : Action() {
        override val name = "duckSwim"


        /**
         * Movement is force-based, not a position step: velocity is pulled at rate 2 toward
         * walkSpeed × 2.5 in the travel direction. Distance is not scaled here, unlike SwimState.
         */
        override fun update(dt: Float) {
            applyForceXZ(
                Vec2(walkSpeed * 2.5f * sign(swimDirection), 0f),
                2f,
                dt
            )
            if (swimDirection > 0f && actor.getWorldX() >= targetX) {
                finish()
            } else if (swimDirection < 0f && actor.getWorldX() <= targetX) {
                finish()
            }
        }

        override fun enter() {
            targetX = waypointsSet.getNode(18).position.data[0] + distance
            swimDirection = targetX - actor.getWorldX()
            playAnimation(0, "duck/swimming", true)
        }
    }

    inner class DuckSlideState(private val distance: Int) : Action() {
        override val name = "duckSlide"


        override fun update(dt: Float) {
            // Brakes gently at rate 0.3 so the duck coasts. The slide ends at the target or once X
            // speed drops below 0.1, whichever comes first.
            applyForceXZ(Vec2(0f), 0.3f, dt)
            if (swimDirection > 0f && actor.getWorldX() >= targetX) {
                setAction(ReturnAction())
            } else if (swimDirection < 0f && actor.getWorldX() <= targetX) {
                setAction(ReturnAction())
            } else if (abs(velocity.data[0]) < 0.1f) {
                setAction(ReturnAction())
            }
        }

        override fun enter() {
            targetX = waypointsSet.getNode(18).position.data[0] + distance
            swimDirection = targetX - actor.getWorldX()
            playAnimation(0, "duck/swimming_idle", true)
        }
    }

    inner class DuckSitBackState(private val distance: Int) : Action() {
        override val name = "duckSitBack"


        /**
         * Same coasting and end rules as DuckSlideState but with another idle animation;
         * onQueueEmpty always follows it with a pause.
         */
        override fun update(dt: Float) {
            applyForceXZ(Vec2(0f), 0.3f, dt)
            if (swimDirection > 0f && actor.getWorldX() >= targetX) {
                setAction(ReturnAction())
            } else if (swimDirection < 0f && actor.getWorldX() <= targetX) {
                setAction(ReturnAction())
            } else if (abs(velocity.data[0]) < 0.1f) {
                setAction(ReturnAction())
            }

        }

        override fun enter() {
            targetX = waypointsSet.getNode(18).position.data[0] + distance
            swimDirection = targetX - actor.getWorldX()
            playAnimation(0, "duck/swimming_idle2", true)
        }
    }

    inner class HomeRunOutState : Action() {
        override val name = "homeRunOut"


        override fun update(dt: Float) {
            val te = trackAnimations()[0] ?: run {
                finish()
                return
            }
            // After one second of track time the actor moves from Z 457 to 455.
            if (te.getTrackTime() > 1f) {
                actor.setWorldZ(455f)
            }
            // The total length is rebuilt from elapsed plus remaining time. With a 2.0 s run, the
            // state finishes once track time passes 1.4 s, 0.6 s before the end.
            val duration = te.getTrackTime() + te.getTrackRemainingTime()
            if (te.isComplete() || te.getTrackTime() > duration - 0.6f) {
                finish()
                return
            }
        }

        override fun enter() {
            direction = 2
            updateDirectionStatic()

            // The run starts at waypoint 2's X, facing direction 2, with the actor made visible
            // just before.
            actor.setWorldX(waypointsSet.getNode(2).position.data[0])
            actor.setWorldY(0f)
            actor.setWorldZ(457f)

            actor.setVisible(true)

            playAnimation(
                0,
                "home_out/home_out_run",
                false,
            )

            // The home plays its opening animation and then queues a looping idle.
            homeLocation.play("open_home_out_run", scale)
            homeLocation.queue("idle", scale, true)
        }
    }

    inner class DuckFlipState(private val mode: Int) : Action() {
        private val animationName = "duckFlip"

        override val name: String get() = animationName

        override fun update(dt: Float) {
            // Keeps braking at rate 0.2 while the flip plays. The state ends through the
            // completion callbacks set up in enter.
            applyForceXZ(Vec2(0f), 0.2f, dt)
        }

        override fun enter() {
            // Mode 1 maps to direction 2 and anything else to direction 1, the same mapping
            // SurfaceState uses for its mode. If the duck already faces that way, the flip is
            // skipped.
            val direction = if (this@DuckFlipState.mode == 1) 2 else 1

            fun finishFlip() {
                // finish is posted to the main thread instead of being called directly inside the
                // Spine completion callback.
                Platform.mainThread.post(this@DuckFlipState::finish)
            }

            fun startFlip(grandpa: GrandpaSwimming) {
                // The facing is applied here, after the first rotation completes; a second
                // rotation then plays with zero mix, and its completion ends the state.
                grandpa.updateDirectionStatic()

                val entry = grandpa.playAnimation(
                    0,
                    "duck/rotation",
                    false,
                    false,
                    true,
                )
                entry?.setMixDuration(0f)
                entry?.runOnComplete(::finishFlip)
            }

            // The new direction is stored before the first rotation plays, so the static facing
            // update later in startFlip picks it up.
            if (this@GrandpaSwimming.direction != direction) {
                this@GrandpaSwimming.direction = direction
                playAnimation(
                    0,
                    "duck/rotation",
                    false,
                )?.runOnComplete {
                    startFlip(this@GrandpaSwimming)
                }
            } else {
                setAction(ReturnAction())
            }
        }
    }

    inner class DuckSetModeWalkState : Action() {
        override val name = "duckSetModeWalk"


        override fun enter() {
            // An instant state: it makes the actor visible, switches to walk, stores "duck/walk"
            // for getWalkAnimation, and finishes inside enter.
            actor.setVisible(true)
            walk()
            currentAnimation = "duck/walk"
            finish()
        }
    }

    inner class DuckSetModeRunState : Action() {
        override val name = "duckSetModeRun"


        override fun enter() {
            // Same as the walk variant, but switches to run and stores "duck/run", which
            // blendParam maps to runSpeed.
            actor.setVisible(true)
            run()
            currentAnimation = "duck/run"
            finish()
        }
    }

    inner class DuckComeAshoreState : Action() {
        override val name = "duckComeAshore"


        override fun update(dt: Float) {
            if (spineObject.state.getCurrent(0)?.getAnimationName() == "duck/get_out_of_water") {
                // The duck climbs out at a flat 33 units per second with no scale multiplier, and
                // no shake animation follows.
                actor.setWorldX(actor.getWorldX() - dt * 33f)
            }
            val te = trackAnimations()[0]
            if (te != null && te.isComplete()) {
                finish()
            }
        }

        override fun enter() {
            val stop = Vec2(0f)
            velocity.data[0] = stop.data[0]
            velocity.data[2] = stop.data[1]

            playAnimation(0, "duck/get_out_of_water", false)
        }
    }

    inner class TryWaterState : Action() {
        override val name = "try_water"


        override fun update(dt: Float) {
            splashLoopSpine.setAlpha(0f)

            val te = trackAnimations()[0] ?: run {
                finish()
                return
            }
            val isComplete = te.isComplete()
            if (isComplete) {
                finish()
                return
            }
        }

        override fun enter() {
            // A 50/50 pick between the two water-testing animations; the state ends when the
            // chosen one completes.
            if (seededRandom.nextBoolean()) {
                playAnimation(
                    0,
                    "swimming/testing_water",
                    false,
                )
            } else {
                playAnimation(
                    0,
                    "swimming/testing_water2",
                    false,
                )
            }
        }
    }

    override fun blendParam(name: String, value: Float): Float {
        // name is bound to reqAnim; value is bound to cAnim but unused. The quack always gets
        // 0.10. A name equal to currentAnimation gets runSpeed when it contains run, otherwise
        // walkFactor × walkSpeed; every other name defers to the base class.
        return Pair(name, value).let { (reqAnim, cAnim) ->
            when {
                reqAnim == "duck/krya_krya" -> return 0.10f
                reqAnim == currentAnimation -> when {
                    reqAnim.contains("run") -> runSpeed
                    else -> walkFactor * walkSpeed
                }
                else -> super.blendParam(name, value)
            }
        }
    }

    override fun getAnimationSpeed(track: Int, name: String): Float {
        // Only the four looping swim animations use speedFactor; all others use the base speed.
        return when (name) {
            "duck/swimming",
            "duck/swimming_idle",
            "swimming/swim",
            "duck/swimming_idle2" -> speedFactor
            else -> super.getAnimationSpeed(track, name)
        }
    }

    override fun setup() {
        // The actor starts hidden at waypoint 2, two units further in Z than the node's second
        // coordinate.
        val start = waypointsSet.getNode(2).position
        actor.setWorldX(start.data[0])
        actor.setWorldZ(start.data[1] + 2f)
        actor.setVisible(false)
        splashSound = villageView.soundManager.getSound("village/village_splash.ogg")
        addAction(SkelManSkin())
        addAction(DefaultSkin())
        // A scene with flag 1 set places the actor straight at waypoint 18, facing
        // direction 2, and skips the walk from home.
        if (hasFlag(1)) {
            spawn(18, 0f, 40f)
            direction = 2
        }
        // There are four openings: energetic duck, energetic human, calm duck and any other human.
        // Without flag 1, each one travels to waypoint 18 offset by (0, 40), except the last,
        // which uses (50, 40).
        if (mood.isEnergetic) {
            if (isDuck) {
                if (!hasFlag(1)) {
                    addHomeOutSpawn()
                    addAction(DuckSetModeRunState())
                    val move = MoveAction(18, MoveAction.MoveType.MOVE_OFFSET)
                    move.setOffset(Vec2(0f, 40f))
                    addAction(move)
                }
                addAction(DuckSetModeWalkState())
            } else {
                if (!hasFlag(1)) {
                    // The energetic human leaves home through HomeRunOutState rather than
                    // addHomeOutSpawn, then runs to the water.
                    addAction(IdleAction())
                    addAction(SpawnState())
                    addAction(HomeRunOutState())
                    addAction(SetModeAction("run"))
                    val move = MoveAction(18, MoveAction.MoveType.MOVE_OFFSET)
                    move.setOffset(Vec2(0f, 40f))
                    addAction(move)
                }
                addAction(SetModeAction("walk"))
            }
        } else if (isDuck) {
            if (!hasFlag(1)) {
                addHomeOutSpawn()
                addAction(DuckSetModeWalkState())
                val move = MoveAction(18, MoveAction.MoveType.MOVE_OFFSET)
                move.setOffset(Vec2(0f, 40f))
                addAction(move)
            }
            addAction(DuckSetModeWalkState())
        } else {
            if (!hasFlag(1)) {
                addHomeOutSpawn()
                // The stretch is added only when the mood is happy and no item is carried.
                if (mood.isHappy && !isCarryingItem()) {
                    addAction(StretchAction())
                }
                addAction(SetModeAction("walk"))
                val move = MoveAction(18, MoveAction.MoveType.MOVE_OFFSET)
                move.setOffset(Vec2(50f, 40f))
                addAction(move)
            }
            // Only this branch tests the water before the jump that onQueueEmpty adds.
            addAction(TryWaterState())
        }
        // The base start runs only after the whole opening queue is built. The rain listener is
        // added last and is removed in doFinish.
        super.setup()
        eventBus.subscribe("rain", this)
    }

    override fun doFinish() {
        super.doFinish()
        // Stops rain handling, then disposes the two splash skeletons loaded in onEnter.
        eventBus.unsubscribe(this)
        splashActor.dispose()
        splashLoopActor.dispose()
    }

    override val defaultPose: Int
        get() = if (isDuck) 0 else super.defaultPose

    override fun onQueueEmpty() {
        addAction(JumpState())

        // The repeat count is round(5 × activity), at least 1. For example, activity 0.5 gives
        // 2.5, which rounds to 3, and activity 0.05 gives 1.
        val repeats = (5 * mood.activity).roundToInt().coerceAtLeast(1)
        // The pause range grows with calmness: calmness 0.5 gives an upper bound of 10500, and
        // pauses are drawn from 4000 up to that bound.
        val maxSwimPause = (mood.calmness * 9000).toInt() + 6000
        repeat(repeats) { i ->
            val isLast = i >= (repeats - 1)
            if (isDuck) {
                // A duck pass swims out to 350, then slides or sits back (the sit-back adds a
                // pause), may quack, flips with mode 0, and on non-last passes swims to 450 and
                // flips back with mode 1.
                addAction(DuckSwimState(350))
                if (seededRandom.nextBoolean()) {
                    addAction(DuckSlideState(750))
                } else {
                    addAction(DuckSitBackState(750))
                    addAction(PauseAction(seededRandom.nextInt(4000, maxSwimPause)))
                }
                if (seededRandom.nextBoolean()) {
                    addAction(DuckQuackState())
                }
                addAction(DuckFlipState(0))
                if (!isLast) {
                    addAction(DuckSwimState(450))
                    if (seededRandom.nextBoolean()) {
                        addAction(DuckSlideState(200))
                    } else {
                        addAction(DuckSitBackState(200))
                        addAction(PauseAction(seededRandom.nextInt(4000, maxSwimPause)))
                    }
                    addAction(DuckFlipState(1))
                } else {
                    addAction(DuckSwimState(350))
                    addAction(DuckSlideState(90))
                }
            } else {
                // A human pass surfaces facing direction 2, idles, swims out to 550 and dives,
                // then surfaces facing direction 1, idles, swims back to 120 and dives.
                addAction(PauseAction(seededRandom.nextInt(3000, 5000)))
                addAction(SurfaceState(1))
                addAction(IdleSwimState(seededRandom.nextInt(1000, 5000)))
                addAction(SwimState(550))
                addAction(DiveState())
                addAction(PauseAction(seededRandom.nextInt(3000, 5000)))
                addAction(SurfaceState(0))
                addAction(IdleSwimState(seededRandom.nextInt(1000, 5000)))
                addAction(SwimState(120))
                addAction(DiveState())
            }
        }

        if (isDuck) {
            addAction(DuckComeAshoreState())
        } else {
            // The human surfaces once more before climbing out, because each loop ends with a
            // dive.
            addAction(PauseAction(500))
            addAction(SurfaceState(0))
            addAction(ComeAshoreState())
        }

        // Both variants end the same way: walk to waypoint 2, idle, enter home, end the scene.
        addAction(MoveAction(2, MoveAction.MoveType.MOVE))
        addAction(IdleAction())
        addAction(HomeInState())
        addAction(EndAction())
    }

    override fun getWalkAnimation(value: Float, flag: Boolean): String {
        // A stored duck mode animation wins over the base class choice.
        currentAnimation?.let {
            return it
        }
        return super.getWalkAnimation(value, flag)
    }

    override fun getHomeInTrack(pose: Int): Pair<String, String> {
        // The first name is the actor's track and the second is the home's track.
        return if (isDuck) Pair("duck/home_in", "open_home_in")
        else super.getHomeInTrack(pose)
    }

    override fun getHomeOutTrack(flag: Boolean): Pair<String, String> {
        return if (isDuck) Pair("duck/home_out", "open_home_out")
        else super.getHomeOutTrack(flag)
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // Cases are checked in order, so next-only matches such as swimming/swim win over the
        // cur-and-next pair. Any name containing home_out has no delay.
        return when {
            next == "swimming/float" -> 0f
            next == "swimming/swim_start" -> 0.2f
            next == "swimming/swim" -> 0f
            next == "swimming/run" -> 0.3f
            cur == "swimming/swim" && next == "swimming/idle" -> 0.5f
            next == "duck/swimming_idle2" -> 0.8f
            next.contains("home_out") -> 0f
            else -> super.getTransitionDelay(cur, next)
        }
    }

    override fun onEvent(event: EventBus.Event) {
        if (event.name == "rain") {
            // Rain is ignored while the actor is already coming ashore.
            if (stateClass in listOf(
                    ComeAshoreState::class,
                    DuckComeAshoreState::class,
                )
            ) {
                return
            }

            // After removeCmd, a new queue is built: walk mode, any interrupted jump or water test
            // restarted, an optional way back through the water, and the walk home.
            removeCmd()

            addAction(SetModeAction("walk"))
            when (stateClass) {
                JumpState::class -> addAction(JumpState())
                TryWaterState::class -> addAction(TryWaterState())
                else -> Unit
            }

            // The swim-back branch runs when the actor is in a pause or a listed water state.
            // TryWaterState, HomeRunOutState and the duck set-mode states are excluded; with them
            // the actor goes straight home.
            if (
                stateClass in listOf(PauseAction::class) ||
                (stateClass in stateClasses && stateClass !in listOf(
                    TryWaterState::class,
                    HomeRunOutState::class,
                    DuckSetModeRunState::class,
                    DuckSetModeWalkState::class,
                ))
            ) {
                if (isDuck) {
                    // The duck turns with mode 0, swims to 90 and climbs out.
                    addAction(DuckFlipState(0))
                    addAction(DuckSwimState(90))
                    addAction(DuckComeAshoreState())
                } else {
                    when (stateClass) {
                        // A human under water after a dive or pause just surfaces facing direction
                        // 1; one facing direction 2 first dives and then surfaces to turn.
                        DiveState::class, PauseAction::class -> {
                            addAction(SurfaceState(0))
                        }

                        else -> {
                            if (direction == 2) {
                                addAction(DiveState())
                                addAction(SurfaceState(0))
                            }
                        }
                    }

                    addAction(SwimState(140))
                    addAction(IdleSwimState(500))
                    addAction(ComeAshoreState())
                }
            }

            addAction(MoveAction(2, MoveAction.MoveType.MOVE))
            addAction(IdleAction())
            addAction(HomeInState())
            addAction(EndAction())
            // Replaces the running action so the rebuilt queue starts at once.
            setAction(ReturnAction())
        }
    }

    companion object {
        // Actions of this scene that the rain interrupts by heading back home
        private val stateClasses = arrayOf(
            JumpState::class,
            SurfaceState::class,
            SwimState::class,
            IdleSwimState::class,
            DiveState::class,
            TryWaterState::class,
            ComeAshoreState::class,
            HomeRunOutState::class,
            DuckSetModeRunState::class,
            DuckSetModeWalkState::class,
            DuckComeAshoreState::class,
            DuckSwimState::class,
            DuckFlipState::class,
            DuckSlideState::class,
            DuckSitBackState::class,
            DuckQuackState::class,
        )
    }

}
