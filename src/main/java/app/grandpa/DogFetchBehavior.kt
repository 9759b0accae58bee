/*
 * Runs a fetch game between the grandpa character and the dog. setup either spawns the character
 * at its spot or walks it there. After that, onQueueEmpty uses seededRandom to pick the next block
 * of actions each time the queue runs dry. The throw and sausage steps are inner Actions that
 * share progress, stickThrown and throwsLeft with the outer behavior, and both throw actions reset
 * progress in enter. The stick and sausage are separate skeleton actors: onEnter loads them, the
 * actions move them every frame, and doFinish disposes them. Each step is announced on eventBus,
 * and fetchCancelled switches the queue to the closing sequence.
 */
package app.grandpa

import action.Action
import action.EndAction
import action.IdleAction
import action.StandAction
import action.ReturnAction
import action.RouteAction
import app.dog.DogEntranceScene
import character.CharacterActor
import color.ColorMath
import mood.Mood
import events.EventBus.Event
import math.MathUtils
import geom.Vec2
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import actors.ActorHandle
import app.dog.ScriptHost as ScriptDogController
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.random.nextInt

class DogFetchBehavior(
    controller: GrandpaDirector,
    actor: ActorHandle,
    private val mood: Mood,
    flags: Int
) : GrandpaScene("grandpa_dog_play", controller, actor, flags) {
    /**
     * Fraction of the current stick flight, from 0 to 1. After a landing, ThrowInMouthAction reads
     * a nonzero value as a sign that its throw is over.
     */
    private var progress: Float = 0f
    /**
     * Set by the throw animation listener when it receives index 5 with the name "stick". It is
     * cleared on landing or by the controller's dispatcher callback. While it is false, the stick
     * follows the hand.
     */
    private var stickThrown: Boolean = false
    var fetchCancelled: Boolean = false
    var stickActor: ActorHandle? = null
        private set
    var sausageActor: ActorHandle? = null
        private set
    private var sausageHighlighted: Boolean = true
    /**
     * nextInt on an IntRange includes both ends, so 3, 4 or 5 steps are allowed. Each throw or
     * sausage enter subtracts one. The far-dog branch of onQueueEmpty never checks this count, so
     * it can drop below zero.
     */
    private var throwsLeft = seededRandom.nextInt(throwCountRange)
    /**
     * Index 0 is used by the throw actions, 1 by PetHeadAction and 2 by SausageAction.
     */
    private val animationNames = arrayOf("dog/throw_stick", "dog/pet_the_dog", "dog/sosiska")

    override fun onEnter() {
        super.onEnter()
        // With no controller, or a dog that isn't ready, the start event waits until dogActor is
        // ready and startFetchGame runs. Otherwise it is sent at once. Either way
        // "dog_fetch_start" goes out a single time from here.
        if (findController() == null || !isReadyToFetch()) {
            dogActor.whenReady(::startFetchGame)
        } else {
            eventBus.dispatch(Event("dog_fetch_start", this, flags.toInt()))
        }
        // Both props are loaded with the same scale argument, and their callbacks start the
        // looping "animation".
        stickActor = loadSkeleton("stick", "animation", 0.78124994f, ::resetStickAnimation)
        sausageActor = loadSkeleton("sosiska", "animation", 0.78124994f, ::resetSausageAnimation)
    }

    private fun startFetchGame(readyActor: ActorHandle) {
        (dogActor.script as ScriptDogController).queueScriptAt(3)
        eventBus.dispatch(Event("dog_fetch_start", this, flags.toInt()))
    }

    private fun resetStickAnimation(stick: ActorHandle) {
        // A default mix of 0 makes later animation changes on the prop cut over without blending.
        stick.spineObject.setDefaultMix(0f)
        stick.spineObject.setAnimation(0, "animation", true)
    }

    private fun resetSausageAnimation(sausage: ActorHandle) {
        sausage.spineObject.setDefaultMix(0f)
        sausage.spineObject.setAnimation(0, "animation", true)
    }

    private fun isReadyToFetch(): Boolean {
        findController()?.let {
            // Ready means the start type is not 4, worldZ is at most 350 and alpha is at least
            // 0.9. Without a controller this returns false.
            return it.getStartType() != 4 && dogActor.worldZ <= 350f && dogActor.content.alpha >= 0.9f
        }
        return false
    }

    private val dogActor: ActorHandle
        get() = landscapeScene.dogActor

    private fun findController(): DogEntranceScene? {
        // The result is non-null only when the dog's script is a ScriptDogController whose
        // childScript is a DogEntranceScene; every other case gives null.
        return dogActor.script.let { if (it is ScriptDogController) it.childScript else null }.let { child ->
            if (child is DogEntranceScene) child else null
        }
    }

    // Keeps the stick in the hand until the throw frame of track 0 has passed, then hides it.
    private fun moveStick(dt: Float) {
        // Both the stick actor and a track 0 entry are required; if either is missing, this
        // throws.
        val stick = stickActor ?: throw IllegalStateException("Required value was null.")
        val track0 = trackAnimations()[0] ?: throw IllegalStateException("Required value was null.")
        // The window is 20/30 of a second. For example, trackTime 0.7 normalizes to 1.05, so the
        // stick is hidden.
        if (MathUtils.normalize(track0.trackTime, 0f, 20 / 30f) > 1f) {
            stick.isVisible = false
        } else {
            val stickPos = Vec2(stick.worldX, stick.worldY)
            val worldPositionXY = Vec2(actor.worldX, actor.worldY).plus(dogOffset)
            // The hand point is the actor position plus dogOffset (-45, 0). Each frame the gap to
            // that point is scaled by exp(-4·dt); at dt 0.1 about 67% of the gap remains.
            val stickTo = worldPositionXY.plus(stickPos.minus(worldPositionXY).times(exp(-dt * 4f)))
            stick.worldX = stickTo.v[0]
            stick.worldY = stickTo.v[1]
        }
    }

    override fun onQueueEmpty() {
        val controller = findController()
        // While fetchCancelled is set, only the end sequence is queued.
        if (fetchCancelled) {
            if (controller != null && controller.canBePetted()) {
                addAction(PetHeadAction())
            }
            addAction(EndGameAction())
            addAction(RouteAction(2))
            addAction(IdleAction())
            addAction(HomeInState())
            addAction(EndAction())
            return
        }
        // Without a controller, or while it is busy, nothing is queued on this call.
        controller ?: return
        if (!controller.isIdle) {
            return
        }
        // If grandpa and the dog are more than 200 units apart horizontally, a coin flip picks
        // either a catch-in-mouth throw or the sausage.
        if (abs(actor.worldX - controller.actor.worldX) > 200f) {
            when (seededRandom.nextInt(2)) {
                0 -> {
                    addAction(ThrowInMouthAction())
                    addAction(StandAction(false))
                    addAction(ReturnAction(true))
                    eventBus.dispatch(Event("dog_fetch_jump", this))
                    return
                }

                1 -> {
                    addAction(SausageAction())
                    addAction(StandAction(false))
                    addAction(ReturnAction(true))
                    eventBus.dispatch(Event("dog_fetch_sausage", this))
                    return
                }

                else -> return
            }
        }
        if (throwsLeft > 0) {
            // When throws remain, half of the calls only dispatch "dog_fetch_go_to_initial" and
            // queue no action.
            when (seededRandom.nextInt(2)) {
                0 -> {
                    eventBus.dispatch(Event("dog_fetch_go_to_initial", this))
                    return
                }

                1 -> {
                    // The upper bound is exclusive, so throwX falls in -120..119. The same value
                    // goes to the action and to the event.
                    val throwX = seededRandom.nextInt(-120, 120)
                    addAction(ThrowOverAction(throwX.toFloat()))
                    addAction(StandAction(false))
                    addAction(ReturnAction(true))
                    eventBus.dispatch(Event("dog_fetch_throwover_start", this, throwX))
                    return
                }

                else -> return
            }
        }
        // Once no throws remain, the game closes the same way as the cancel path, except that
        // PetHeadAction is queued unconditionally.
        eventBus.dispatch(Event("dog_fetch_pet", this))
        addAction(PetHeadAction())
        addAction(EndGameAction())
        addAction(RouteAction(2))
        addAction(IdleAction())
        addAction(HomeInState())
        addAction(EndAction())
    }

    override fun doFinish() {
        super.doFinish()
        eventBus.dispatch(Event("dog_fetch_finish", this))
        // The props are disposed only after the finish event has been dispatched.
        stickActor?.dispose()
        sausageActor?.dispose()
    }

    override fun setup() {
        // The behavior finishes when a controller exists, flag 2 is not set and the dog is not
        // ready to fetch.
        if (findController() != null && !hasFlag(2) && !isReadyToFetch()) {
            finish()
            return
        }
        addAction(SkelManSkin())
        addAction(DefaultSkin())
        // When flag 1 is set, the character spawns straight at the spot. Otherwise it walks
        // there, stretching first only if the mood is good and no item is attached.
        if (hasFlag(1)) {
            // Spawning uses the same 30 as the y offset of the route below. The direction is set
            // to 1 and then applied by updateDirection.
            spawn(1, 30f)
            direction = 1
            updateDirection()
        } else {
            addHomeOutSpawn()
            if (mood.isGood() && !isCarryingItem()) {
                addAction(StretchAction())
            }
            addAction(RouteAction(1, Vec2(0f, 30f), true))
            addAction(TurnState(1))
        }
        addAction(ReturnAction(true))
        // The head tracks the dog for the whole game; PetHeadAction and EndGameAction later switch
        // it to RANDOM.
        setHeadVariation(
            CharacterActor.HeadVariation.TARGET,
            dogActor
        )
        return super.setup()
    }

    inner class PetHeadAction : Action() {
        override val name = "petHead"
        override fun update(dt: Float) {
            updateTrack(0, dt)
        }

        override fun enter() {
            this@DogFetchBehavior.setHeadVariation(CharacterActor.HeadVariation.RANDOM)
            this@DogFetchBehavior.playAnimation(
                0,
                animationNames[1],
                false,
                false,
                false,
                1f
            )
        }
    }

    open inner class ThrowInMouthAction : Action() {
        override val name = "throwInMouth"

        override fun update(dt: Float) {
            // Because this is checked every frame, a cancel also interrupts a stick in flight by
            // replacing the action with ReturnAction.
            if (fetchCancelled) {
                setAction(ReturnAction(true))
                return
            }
            if (stickThrown) {
                val controller = findController() ?: throw IllegalStateException("Required value was null.")
                val entry =
                    controller.trackAnimations()[0] ?: throw IllegalStateException("Required value was null.")
                // Time left until the dog's catch frame
                val timeLeft = (30 / 30f - entry.trackTime) / entry.timeScale
                // The flight starts at grandpa's position plus hoverStart (-95, -83) and ends at
                // the dog's position minus hoverEnd (-36, 70). 30/30f is one second, so trackTime
                // 0.6 at timeScale 1 leaves 0.4.
                val from = Vec2(actor.worldX, actor.worldY).plus(hoverStart)
                val to = Vec2(controller.actor.worldX, controller.actor.worldY).minus(hoverEnd)
                // Each frame covers the fraction dt/timeLeft of the remaining distance, so the stick
                // lands on the target as the time left runs out. Example: progress 0.5, dt 0.1, timeLeft
                // 0.4 gives 0.5 + 0.1*0.5/0.4 = 0.625.
                progress += dt * (1f - progress) / timeLeft
                val stickTo = from.plus(to.minus(from).times(progress))
                val stick = stickActor ?: throw IllegalStateException("Required value was null.")
                stick.worldX = stickTo.array()[0]
                stick.worldY = stickTo.array()[1]
                stick.worldZ = actor.worldZ
                // Both ends of scaleRange are 0.75, so the stick keeps a constant scale during the
                // flight.
                stick.scale = scaleRange.array()[0] + (scaleRange.array()[1] - scaleRange.array()[0]) * progress
                // Rotation runs from -37 to -397 degrees, exactly one full turn, and is converted
                // to radians.
                stick.rotation =
                    (throwArc.array()[0] + (throwArc.array()[1] - throwArc.array()[0]) * progress) * (Math.PI.toFloat() / 180f)
                // On landing the action does not end. On the next update stickThrown is false and
                // progress is 1, so the check below replaces it with ReturnAction.
                if (progress >= 1f) {
                    stickThrown = false
                    stick.isVisible = false
                    eventBus.dispatch(Event("dog_fetch_catch", this@DogFetchBehavior))
                    return
                }
                return
            }
            // Before the throw event arrives, an idle controller also ends the action. Otherwise
            // the stick is held in the hand.
            if (progress > 1.0E-6f || (findController() != null && findController()!!.isIdle)) {
                setAction(ReturnAction(true))
            } else {
                moveStick(dt)
            }
        }

        override fun enter() {
            if (fetchCancelled) {
                setAction(ReturnAction(true))
                return
            }
            throwsLeft -= 1
            progress = 0f
            stickThrown = false
            // The listener is attached only if playAnimation returns an entry.
            this@DogFetchBehavior.playAnimation(
                0,
                animationNames[0],
                false,
                true
            )?.setListener { state: SpineAnimationState, i: Int, e: SpineTrackEntry, s: String ->
                if (i == 5 && s == "stick") {
                    stickThrown = true
                    stickActor?.isVisible = true
                }
            }
            val controller = findController() ?: throw IllegalStateException("Required value was null.")
            // Clearing the dispatcher first leaves this action's callback as the only one. When it
            // fires, the flight stops and the stick is hidden.
            controller.getEventDispatcher().clear()
            controller.getEventDispatcher().add {
                stickThrown = false
                stickActor?.isVisible = false
            }
        }
    }

    /**
     * enter is inherited, so this action gets the same decrement, progress reset, listener and
     * dispatcher callback as ThrowInMouthAction.
     */
    inner class ThrowOverAction(private val throwX: Float) : ThrowInMouthAction() {
        override val name = "throwOver"

        override fun update(dt: Float) {
            if (fetchCancelled) {
                setAction(ReturnAction(true))
                return
            }
            if (stickThrown) {
                val from = Vec2(actor.worldX, actor.worldY).plus(hoverStart)
                // The target is waypoint node 5, moved left by throwX + 40, with y forced to 0.
                // The copy keeps the node itself unchanged. For example, throwX -120 moves the
                // target 80 units right.
                val location = waypointsSet.getNode(5)
                val to = location.position.copy()
                to.array()[0] = to.array()[0] - (throwX + 40f)
                to.array()[1] = 0f
                // Unlike the timed catch, the flight here takes a fixed one second and progress is
                // clamped to the range 0..1.
                progress += dt / 1f
                progress = min(max(progress, 0f), 1f)
                val stickTo = from.plus(to.minus(from).times(progress))
                val stick = stickActor ?: throw IllegalStateException("Required value was null.")
                stick.worldX = stickTo.array()[0]
                stick.worldY = stickTo.array()[1]
                stick.worldZ = actor.worldZ
                stick.scale = scaleRange.array()[0] + (scaleRange.array()[1] - scaleRange.array()[0]) * progress
                // The throwOverArc spans 143 to -540 degrees, a sweep of 683 degrees.
                stick.rotation =
                    (throwOverArc.array()[0] + (throwOverArc.array()[1] - throwOverArc.array()[0]) * progress) * (Math.PI.toFloat() / 180f)
                // No catch event is sent here; the action simply ends.
                if (progress >= 1f) {
                    stickThrown = false
                    setAction(ReturnAction(true))
                    return
                }
                return
            }
            moveStick(dt)
        }
    }

    inner class SausageAction : Action() {
        override val name = "sausage"

        override fun update(dt: Float) {
            // The block returns true only once the sausage scale has settled.
            runUntil(dt) {
                val entry = this@DogFetchBehavior.trackAnimations()[0]
                val sausage =
                    this@DogFetchBehavior.sausageActor ?: throw IllegalStateException("Required value was null.")
                // The sausage is handled only after track 0 is empty or its animation has
                // completed.
                if ((entry == null || entry.isComplete)) {
                    val d = this@DogFetchBehavior.spineActor.getBonePosition("sosiska")
                    if (sausage.isVisible) {
                        // Ease the sausage toward its resting scale and height
                        sausage.scale =
                            0.70312494f + (sausage.scale - 0.70312494f) * exp(-dt * 1f)
                        sausage.worldY =
                            d.array()[1] + sausageOffset.array()[1] + 6f +
                                    (sausage.worldY - (d.array()[1] + sausageOffset.array()[1] + 6f)) *
                                    exp(-dt * 1f)
                        if (abs(sausage.scale - 0.70312494f) < 0.01f) {
                            return@runUntil true
                        }
                    } else {
                        // Setting the "sosiska" slot alpha to 0 on grandpa's skeleton happens in
                        // the same frame the separate sausage actor is shown.
                        this@DogFetchBehavior.setSausageHighlight(false)
                        sausage.isVisible = true
                        // The sausage first appears at the "sosiska" bone offset by
                        // sausageOffset. On later frames it eases toward 6 units above that
                        // point.
                        val sausageTo = d.plus(sausageOffset)
                        sausage.worldX = sausageTo.v[0]
                        sausage.worldY = sausageTo.v[1]
                        sausage.worldZ = this@DogFetchBehavior.actor.worldZ
                    }
                }
                false
            }
        }

        override fun enter() {
            // This counts as one of the throwsLeft steps. The highlight sets the slot alpha back
            // to 1.
            throwsLeft--
            setSausageHighlight(true)
            // All three velocity components are zeroed before the animation starts.
            velocity.array()[0] = 0f
            velocity.array()[1] = 0f
            velocity.array()[2] = 0f
            this@DogFetchBehavior.playAnimation(
                0,
                animationNames[2],
                false
            )
        }
    }

    private fun setSausageHighlight(active: Boolean) {
        // sausageHighlighted is written only here.
        sausageHighlighted = active
        spineObject.setSlotColorTransform("sosiska", ColorMath.fromAlpha(if (active) 1f else 0f))
    }

    companion object {
        private val throwCountRange = IntRange(3, 5)
        private val dogOffset = Vec2(-45f, 0f)
        val throwEndPos = Vec2(45f, 5f)
        val hoverStart = Vec2(-95f, -83f)
        val hoverEnd = Vec2(-36f, 70f)
        val rotationStart = Vec2(-45f, -0f)
        val throwArc = Vec2(-37f, -397f)
        val scaleRange = Vec2(0.75f, 0.75f)
        val sausageOffset = Vec2(-9f, 5f)
        /**
         * This gives -99 from the x of sausageOffset.
         */
        val initialRotation = (sausageOffset.array()[0].toInt() - 90)
        val throwOverArc = Vec2(143f, -540f)

        // Where the dog holds, drops and eats what grandpa gives it, from the same offsets.
        fun getStickAttachOffset(): Vec2 = hoverEnd
        /**
         * The hold offset is hoverEnd negated, (36, -70). This matches the landing point in
         * ThrowInMouthAction, which subtracts hoverEnd from the dog's position.
         */
        fun getStickHoldOffset(): Vec2 = hoverEnd.times(-1f)
        fun getStickDropOffset(): Vec2 = throwEndPos
        fun getSausageOffsetX(): Float = dogOffset.x
    }

    /** Ends the game: the end sequence is queued on the next update. */
    fun cancelFetch(cancel: Boolean) {
        // Passing false clears the flag again. onQueueEmpty and both throw actions read it.
        fetchCancelled = cancel
    }

    inner class EndGameAction : Action() {
        override val name = "endGame"

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }

        override fun enter() {
            this@DogFetchBehavior.setHeadVariation(
                CharacterActor.HeadVariation.RANDOM
            )
            // The stick is hidden in case the game ends while it is still shown.
            stickActor?.isVisible = false
            // The finish event is also sent by doFinish, so listeners may get it twice.
            eventBus.dispatch(Event("dog_fetch_finish", this@DogFetchBehavior))
            // The action replaces itself with ReturnAction right after entering.
            setAction(ReturnAction(true))
        }
    }
}
