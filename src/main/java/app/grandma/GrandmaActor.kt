package app.grandma

import action.Action
import actors.ActorHandle
import app.scene.PairedScene
import character.CharacterActor
import character.CharacterActor.HeadVariation
import character.SpineVillageActor.ApproachData
import character.LifePart
import geom.Vec2
import platform.BuildFlags
import home.HomeAssetPaths
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineSkeleton
import rs.lib.mp.spine.SpineTrackEntry
import runtime.Platform
import kotlin.random.Random

/** The base of grandma's scripts, as grandpa's bench names it. */
typealias GrandmaScript = GrandmaActor

abstract class GrandmaActor protected constructor(
    id: String,
    val controller: GrandmaController,
    actor: ActorHandle,
    startFlags: Int
) : CharacterActor(id, actor, startFlags) {

    init {
        // Movement tuning shared by every grandma variant; subclasses may override individual
        // values in their own init.
        speedLimit = 50f
        walkFactor = 2.2f
        offsetY = 5f
        inertiaFactor = 54.687496f
        diagonalSpeedFactor = 17.187498f
        maxVelocity = 10.937499f
        setHeadVariation(HeadVariation.NONE)
    }

    protected constructor(id: String, controller: GrandmaController, actor: ActorHandle) : this(id, controller, actor, 0)

    protected fun addCmd(cmd: Action): Boolean = addAction(cmd)

    /** Whether grandma takes grandpa's answer to her interaction request now (her bench scene says). */
    open fun isReadyForInteraction(): Boolean = false

    // Grandma's scripts under their own names for the actor's members and hooks
    protected fun add(cmd: Action): Boolean = addAction(cmd)
    protected val lifePart: LifePart
        get() = villageLandscape.lifePart
    protected val random: Random
        get() = seededRandom
    protected val rootActor: ActorHandle
        get() = actor
    protected var pairedScene: PairedScene?
        get() = currentPairedScene
        set(value) {
            currentPairedScene = value
        }
    protected val interactionCode: Int
        get() = flags.toInt()
    @get:JvmName("targetList")
    protected val targets: ArrayList<ActorHandle>
        get() = getTargets()
    @get:JvmName("headTargetActor")
    protected val headTarget: Actor?
        get() = getHeadTarget()
    @set:JvmName("suppressFlip")
    protected var isFlipSuppressed = false
        set(value) {
            field = value
            setFlipSuppressed(value)
        }
    @get:JvmName("speedMultiplier")
    protected val baseSpeedMultiplier: Float
        get() = getBaseSpeedMultiplier()

    /** The one she turns to and pairs with (grandpa; the cow while she milks it), and the bench seats. */
    protected open val partner: Partner
        get() = Partner(lifePart.grandpaActor)

    inner class Partner(val mainActor: ActorHandle) {
        fun offsetOf(actor: ActorHandle): Float = lifePart.seatOffset(actor)
    }

    /** The landscape's owner: its event queue runs a block after the current step. */
    inner class Owner {
        fun onIdle(block: () -> Unit) = checkNotNull(Platform.mainThread).schedule(block, 0L)
    }

    protected val landscapeOwner = Owner()

    protected fun GrandmaActor.setWalkSpeed(speed: Float) {
        walkSpeed = speed
    }

    protected fun setGrounded(grounded: Boolean) {
        gravityEnabled = grounded
    }

    protected fun hasFlag(flag: Int): Boolean = hasFlag(flag.toUInt())

    protected fun setPositionFromOffset(node: Int, offset: Vec2) = spawn(node, offset)

    protected fun attachItem(laneId: Int, layer: Int, name: String, item: Actor?, alpha: Float, scale: Float, offset: Vec2) =
        attachItemToHand(laneId, layer, name, item, alpha, scale, offset)

    protected val ApproachData.actor: ActorHandle?
        get() = cachedActor

    /** Her actor's skeleton (the milk bowl serve sets its "milk" attachment back). */
    protected val ActorHandle.skeleton: SpineSkeleton
        get() = spineObject.skeleton

    protected var SpineObject.pseudoZ: Float
        get() = actor.pseudoZ
        set(value) {
            actor.pseudoZ = value
        }

    protected fun SpineObject.setWorldX(x: Float) {
        actor.worldX = x
    }

    protected fun SpineObject.setWorldZ(z: Float) {
        actor.worldZ = z
    }

    // Hooks: onEnter as the script inits; onStart or onActivate as it starts; onUpdate on each
    // tick; chooseNextAction when the queue is empty; onRemove or onDispose as it finishes
    protected open fun onEnter() {}
    protected open fun onStart() {}
    protected open fun onActivate() {}
    protected open fun onUpdate(dt: Long) {}
    protected open fun chooseNextAction() {}
    protected open fun onRemove() {}
    protected open fun onDispose() {}

    override fun onInit() {
        super.onInit()
        onEnter()
    }

    override fun doStart() {
        super.doStart()
        onStart()
        onActivate()
    }

    override fun doTick(deltaMs: Long) {
        super.doTick(deltaMs)
        onUpdate(deltaMs)
    }

    override fun onQueueEmpty() = chooseNextAction()

    override fun doFinish() {
        onRemove()
        onDispose()
        super.doFinish()
    }

    override fun getRotationAnimation(walkAnim: String, z: Boolean): String? {
        // Home-out walks only rotate when z is set, and then always through "rotation/0"; other
        // walks use the base rule.
        return if (HomeAssetPaths.outPaths.contains(walkAnim)) {
            if (z) "rotation/0" else null
        } else {
            super.getRotationAnimation(walkAnim, z)
        }
    }

    override fun getHomeInTrack(index: Int): Pair<String, String> {
        // Always the first home-in path, whatever index is.
        val s = HomeAssetPaths.inPaths[0]
        return Pair(s, "grandma/open_home_in")
    }

    override fun playAnimation(track: Int, name: String, loop: Boolean, queue: Boolean, reverse: Boolean, delay: Float, mix: Float): SpineTrackEntry? {
        val entry = super.playAnimation(track, name, loop, queue, reverse, delay, mix)
        // The listener is only attached on track 0 for the second home-out path. An event of type
        // 2, or of type 5 named "flip", triggers onChangeDirection(false).
        if (track == 0 && name == HomeAssetPaths.outPaths[1] && entry != null) {
            entry.setListener { _, type, _, eventName ->
                when (type) {
                    2 -> {
                        onChangeDirection(false)
                    }
                    5 -> {
                        if (eventName == "flip") {
                            onChangeDirection(false)
                        }
                    }
                }
            }
        }
        return entry
    }

    override fun getHomeOutTrack(flipped: Boolean): Pair<String, String> {
        // flipped picks the second home-out path, which is the one playAnimation hooks for direction
        // changes.
        val s = HomeAssetPaths.outPaths[if (flipped) 1 else 0]
        return Pair(s, "grandma/open_home_out")
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // These tracks hand over with no blend delay; every other track uses the base delay.
        if (cur == HomeAssetPaths.outPaths[1] ||
            cur == "tracks/hand/home_out/hand_carry_right" ||
            cur == "tracks/hand/home_out/hand_carry_left"
        ) {
            return 0.0f
        }
        return super.getTransitionDelay(cur, next)
    }

    override fun onHomeIn(direct: Boolean) {
        // The direction is set and applied before the track starts so the animation begins facing
        // the right way.
        direction = 1
        updateDirectionStatic()
        val p = getHomeInTrack()
        // The threshold is set before playAnimation, which starts the track it governs.
        setHomeInThreshold(1.0f)
        val entry = playAnimation(0, p.first, false, direct)
        val doorEntry = homeLocation.play(p.second, getBaseSpeedMultiplier())
        // The pair is only recorded when both entries exist, so a failed start on either side
        // leaves trailPoints unchanged.
        if (entry != null && doorEntry != null) {
            syncedTracks.add(Pair(entry, doorEntry))
        }
        // The door's looping "idle" is queued after the open-home one.
        homeLocation.queue("idle", 1.0f, true)
    }

    override fun getBaseSpeedMultiplier(): Float = BuildFlags.speedFactor()

    override fun getAnimationSpeed(track: Int, name: String): Float {
        // "walk/start" runs at a fixed 0.75, regardless of the base speed multiplier.
        if (name == "walk/start") {
            return 0.75f
        }
        return super.getAnimationSpeed(track, name)
    }

    inner class SkinAction : Action() {
        private val skinName: String = "skinDefault"

        override val name: String get() = skinName

        /**
         * The skin comes from the controller each time the action starts. The setup pose is
         * reapplied so that no pose from the previous skin carries over.
         */
        override fun enter() {
            val s = controller.skinName()
            spineObject.skeleton.setSkin(s)
            spineObject.skeleton.setToSetupPose()
            finish()
        }
    }
}
