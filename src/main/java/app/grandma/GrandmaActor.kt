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
    i: Int
) : CharacterActor(id, actor, i) {

    init {
        // Movement tuning shared by every grandma variant; subclasses may override individual
        // values in their own init.
        walkThreshold = 50f
        walkFactor = 2.2f
        offsetY = 5f
        inertiaFactor = 54.687496f
        turnEndSpeed = 17.187498f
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
    protected val playerState
        get() = eventBus
    protected val random: Random
        get() = lazyBody
    protected val rootActor: ActorHandle
        get() = actor
    protected val playerAnimations: Array<String>
        get() = trackEntries
    protected var pairedScene: PairedScene?
        get() = ikController
        set(value) {
            ikController = value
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
    protected open val landscapeScene: Partner
        get() = Partner(lifePart.grandpaActor)

    inner class Partner(val mainActor: ActorHandle) {
        val camera: Partner
            get() = this

        fun offsetOf(actor: ActorHandle): Float = lifePart.seatOffset(actor)
    }

    /** The landscape's owner: its event queue runs a block after the current step. */
    inner class Owner {
        val eventQueue: Owner
            get() = this

        fun onIdle(block: () -> Unit) = checkNotNull(Platform.mainThread).schedule(block, 0L)
    }

    protected val landscapeOwner = Owner()

    protected fun GrandmaActor.setWalkSpeed(speed: Float) {
        walkSpeed = speed
    }

    protected fun setGrounded(grounded: Boolean) {
        gravityEnabled = grounded
    }

    protected fun isTrackSet(flag: Int): Boolean = hasFlag(flag.toUInt())

    protected fun setPositionFromOffset(node: Int, offset: Vec2) = spawn(node, offset)

    protected fun attachItem(laneId: Int, layer: Int, name: String, itemName: Actor?, alpha: Float, scale: Float, offset: Vec2) =
        attachItemToHand2(laneId, layer, name, itemName, alpha, scale, offset)

    protected fun Random.h(n: Int): Int = nextInt(n)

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

    override fun runSpeed() = chooseNextAction()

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

    override fun getHomeInTrack(i: Int): Pair<String, String> {
        // Always the first home-in path, whatever i is.
        val s = HomeAssetPaths.inPaths[0]
        return Pair(s, "grandma/open_home_in")
    }

    override fun playAnimation(i: Int, name: String, z: Boolean, z1: Boolean, z2: Boolean, f1: Float, f2: Float): SpineTrackEntry? {
        val entry = super.playAnimation(i, name, z, z1, z2, f1, f2)
        // The listener is only attached on track 0 for the second home-out path. An event of type
        // 2, or of type 5 named "flip", triggers onChangeDirection2(false).
        if (i == 0 && name == HomeAssetPaths.outPaths[1] && entry != null) {
            entry.setListener { _, type, _, name2 ->
                when (type) {
                    2 -> {
                        onChangeDirection(false)
                    }
                    5 -> {
                        if (name2 == "flip") {
                            onChangeDirection(false)
                        }
                    }
                }
            }
        }
        return entry
    }

    override fun getHomeOutTrack(z: Boolean): Pair<String, String> {
        // z picks the second home-out path, which is the one playAnimation hooks for direction
        // changes.
        val s = HomeAssetPaths.outPaths[if (z) 1 else 0]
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

    override fun onHomeIn(z: Boolean) {
        // The direction is set and applied before the track starts so the animation begins facing
        // the right way.
        direction = 1
        updateDirectionStatic()
        val p = getHomeInTrack()
        // The threshold is set before playAnimation, which starts the track it governs.
        setHomeInThreshold(1.0f)
        val entry = playAnimation(0, p.first, false, z)
        val entry1 = homeLocation.play(p.second, getBaseSpeedMultiplier())
        // The pair is only recorded when both entries exist, so a failed start on either side
        // leaves trailPoints unchanged.
        if (entry != null && entry1 != null) {
            syncedTracks.add(Pair(entry, entry1))
        }
        // The door's looping "idle" is queued after the open-home one.
        homeLocation.queue("idle", 1.0f, true)
    }

    override fun getBaseSpeedMultiplier(): Float = BuildFlags.speedFactor()

    override fun getAnimationSpeed(i: Int, name: String): Float {
        // "walk/start" runs at a fixed 0.75, regardless of the base speed multiplier.
        if (name == "walk/start") {
            return 0.75f
        }
        return super.getAnimationSpeed(i, name)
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
