/*
 * Drives one village character whose body is a Spine skeleton, as a script ticked by the actor's
 * ticker. Work arrives as Action objects: they are appended to cmds, taken in order by nextCmd and
 * started by setAction, and the current one is ticked from updateActor. Animation goes through
 * playAnimation, which keeps trackNames and trackAnimations in step with the Spine state per
 * track. Motion goes through updateMotion, which turns a world-space velocity into a step in image
 * space and settles the height onto a hill. doInit must run (it installs an IdleAction) before the
 * first tick, and spawn may run only once.
 */
package character

import action.Action
import action.IdleAction
import action.MoveAction
import action.PlayAnimationAction
import action.RunScriptAction
import action.WaitAction
import actors.ActorHandle
import events.EventBus
import lighting.applyLight
import map.WaypointGraph
import math.MathUtils
import math.Rgba
import geom.Transform
import geom.Vec2
import rs.core.p
import rs.core.severe
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.Polyline
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import platform.BuildFlags
import runtime.Platform
import app.scene.PairedScene
import script.Script
import sound.Sound
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.random.Random
import kotlin.reflect.KClass

/**
 * id appears only in the start and finish log lines; flags is a bitmask read through hasFlag.
 */
abstract class SpineVillageActor(
    val id: String,
    @get:JvmName("spineActorValue")
    val spineActor: ActorHandle,
    protected val flags: UInt = 0u
) : ActorScript(spineActor) {
    @set:JvmName("assignActive")
    var isActive = false
    /**
     * Sum of tick lengths in seconds, advanced only in updateActor.
     */
    @get:JvmName("elapsedTimeValue")
    var elapsedTime = 0f
        private set
    /**
     * Set only through setAction and nextCmd; updateActor and estimateMoveTime read it, so a tick
     * before doInit throws UninitializedPropertyAccessException.
     */
    protected lateinit var currentCmd: Action
    /**
     * Lets check in spawn throw on a second spawn.
     */
    private var isSpawned = false
    @set:JvmName("assignMoveSpeed")
    var moveSpeed = 0f
    @set:JvmName("assignFrozen")
    var isFrozen = false
    /**
     * While true, getTransitionDelay returns 0, so playAnimation mixes nothing; playTransition
     * sets it for one call and then resets it to false.
     */
    protected var isInstantTransition = false
    /**
     * Milliseconds since the last trace sample; updateActor samples at 200 and sets it back to 0.
     */
    private var traceTime = 0L
    @set:JvmName("assignDebugFlag")
    var debugLog = false
        protected set
    /**
     * The same flag as debugLog under a second name; both gate the debug log lines.
     */
    var isDebugEnabled: Boolean
        @JvmName("debugEnabledValue")
        get() = debugLog
        protected set(value) {
            debugLog = value
        }
    /**
     * Filled by updateTurnFlags during spawn; canFlip returns it.
     */
    var hasTurnAnimation = false
        private set
    var has45Animation = false
        private set
    private var verticalImpulse = 0f
    /**
     * Assigning a scene starts it at once. updateActor then updates it every tick, and doFinish
     * disposes it.
     */
    protected var currentPairedScene: PairedScene? = null
        set(value) {
            field = value
            value?.start()
        }
    /**
     * Set by injectAI and cleared by extractAI; extractAIIfCurrent compares against it.
     */
    var ai: ((ActorHandle) -> Unit)? = null
        private set

    /**
     * These initialisers run in order: container and graph read villageView, whose getter needs
     * landscapeView, so landscapeView must stay first.
     */
    protected val landscapeView = spineActor.landscapeView
    protected val container = villageView.container
    @get:JvmName("spineObjectValue")
    val spineObject = actor.content as SpineObject
    private val light = landscapeView.context.light
    protected val attachments = HashMap<String, Attachment>()
    private val defaultTimeScale = 1f
    protected val rotationTimeScale = 1f
    /**
     * The seed mixes the platform seed with this object's hash code, so actors built in one run
     * get different sequences.
     */
    val seededRandom by lazy { Random(Platform.randomSeed + hashCode()) }
    val tags = LinkedHashSet<String>()
    /**
     * Class of the running action, or the stateClass it declares when that is not Action itself;
     * isRunning and isIdle test it.
     */
    var stateClass: KClass<out Action> = IdleAction::class
        private set
    /**
     * FIFO of pending actions; nextCmd takes index 0. cmdQueue is the same list object.
     */
    val cmds: MutableList<Action> = ArrayList()
    val cmdQueue: MutableList<Action>
        get() = cmds
    /**
     * Read in doFinish: when true the actor is hidden and a "disappear" event is sent.
     */
    var disappearOnFinish = true
    @set:JvmName("assignMovementMode")
    var movementMode = MovementMode.INERTIA
    var graph = villageView.graph
        protected set
    var waypointsSet: WaypointGraph
        @JvmName("waypointsSetValue")
        get() = graph
        protected set(value) {
            graph = value
        }
    @get:JvmName("directionValue")
    @set:JvmName("assignDirection")
    var direction = 1
    var targetPoint = Vec2(0f)
    var lookTarget: Vec2
        get() = targetPoint
        @JvmName("assignLookTarget")
        set(value) {
            targetPoint = value
        }
    @get:JvmName("walkSpeedValue")
    @set:JvmName("assignWalkSpeed")
    var walkSpeed = 1f
    open var animationBase = "walk"
    private val routeGraph = graph.subgraph(listOf(9, 34, 2, 3))
    private val tracePoints = ArrayList<Vec2>()
    /**
     * Looked up once, by the name actor.name + "_trace" in the container; when no such Polyline
     * exists, updateActor draws no trace.
     */
    private val trace by lazy { container.getChildByName(actor.name + "_trace") as? Polyline }
    /**
     * worldPosition subtracts this from the actor's world X/Z and updateMotion adds it back, so
     * motion runs in offset-free coordinates.
     */
    protected var worldOffset = Vec2(0f)
        private set
    protected val originOffset: Vec2
        get() = worldOffset
    /**
     * Velocity as x, y, z: x and z are planar; y is vertical, with positive y pointing down toward
     * the ground in updateMotion.
     */
    var motion = Transform(0f)
    var velocity: Transform
        @JvmName("velocityValue")
        get() = motion
        @JvmName("assignVelocity")
        set(value) {
            motion = value
        }
    /**
     * Swapped by startRunning (runSpeed) and startWalking (maxVelocity).
     */
    open var moveVelocity = 100f
    protected var maxVelocity = 100f
        // What the actors tune under this name is the sideways factor below
        set(value) {
            field = value
            sideSpeedFactor = value
        }
    @get:JvmName("runSpeedValue")
    protected var runSpeed = 200f
    /**
     * updateMotion caps the planar speed to this value, but only when it is above 1.0001.
     */
    protected var speedLimit = 50f

    // Speed factors for moving straight, diagonally and sideways in image space
    protected var inertiaFactor = 54.687496f
    protected var diagonalSpeedFactor = 20f
    protected var sideSpeedFactor = 20f
    @set:JvmName("assignTurnMode")
    protected var turnMode = TurnMode.BY_DIRECTION
    @set:JvmName("assignAngleTolerance")
    var angleTolerance = 2f
    /**
     * When true, updateMotion adds a downward lift of 200 and clamps the height to the hill
     * surface.
     */
    protected var gravityEnabled = true
    /**
     * One slot per Spine track, 0 to 4. An empty name marks a track this class holds nothing on; a
     * larger track index throws.
     */
    val trackAnimations = arrayOf<SpineTrackEntry?>(null, null, null, null, null)
    val trackNames = arrayOf("", "", "", "", "")
    @get:JvmName("walkFactorValue")
    @set:JvmName("assignWalkFactor")
    var walkFactor = 100f
    @set:JvmName("assignOffsetY")
    var offsetY = 0f
    // The speed of the walk clips (times walkSpeed), which a turn also hands on to the walk that
    // follows it; until the actor sets its own, it is its walkFactor
    var animSpeedFactor = Float.NaN
        get() = if (field.isNaN()) walkFactor else field
    val visitedSet = LinkedHashSet<SpineVillageActor>()
    /**
     * Each pair copies first's trackTime onto second every tick, while first is the current track
     * 0 entry; setAction empties the list.
     */
    protected val syncedTracks = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()
    private val approaches: MutableList<ApproachData> = ArrayList()

    open fun setup() {}

    // Height of the hill around (-1000, 650) in world space
    private fun getHillHeight(pos: Vec2): Float {
        val dx = (pos.v[0] + 1000f) / 530f
        val dz = (pos.v[1] - 650f) / 125f
        val t = max(1f - dx * dx - dz * dz, 0f)
        return t * t * (3f - t * 2f) * 25f
    }

    /**
     * The other actor is looked up by name until found, and skipped while its skeleton is not
     * loaded. Entering the circle fires onApproach once and then increments approachCount. Leaving
     * clears isInside, so a later return fires again. The test compares squared planar distance
     * with dist², so it is inclusive: dist 100 and delta (60, 80) give 10000 ≤ 10000, which counts
     * as inside.
     */
    private fun updateApproaches() {
        for (data in approaches) {
            if (data.cachedActor == null) {
                data.cachedActor = container.getChildByName(data.actorName) as? ActorHandle
            }
            val other = data.cachedActor
            if (other == null || !other.spineObject.isLoaded) {
                continue
            }
            val delta = Vec2(other.worldX, other.worldZ).minus(worldPosition)
            if (delta.v[0] * delta.v[0] + delta.v[1] * delta.v[1] <= data.dist * data.dist) {
                if (!data.isInside) {
                    data.isInside = true
                    onApproach(data)
                    data.approachCount = data.approachCount + 1
                }
                continue
            }
            data.isInside = false
        }
    }

    // Attaches skeletons of actors that were not loaded yet when requested
    private fun attachActorToSlot() {
        // Runs every tick. Only entries with obj null are retried, and obj is set once attached,
        // so each skeleton is attached once. A child with that name that is not an ActorHandle, or
        // that has a texture but is not loaded, fails check and throws IllegalStateException.
        for (entry in attachments.entries) {
            if (entry.value.obj == null) {
                val child = container.getChildByName(entry.key)
                if (child != null) {
                    check(child is ActorHandle)
                    val skelObj = child.spineObject
                    if (skelObj.texture != null) {
                        check(skelObj.isLoaded)
                        spineObject.attachSkeletonToSlot(
                            entry.value.slot,
                            entry.value.bone,
                            entry.value.mass,
                            entry.value.scale,
                            entry.value.angBias,
                            entry.value.sx,
                            entry.value.sy,
                            entry.value.x,
                            entry.value.y,
                            entry.value.mixDuration,
                            entry.value.discardSlot,
                            skelObj
                        )
                        entry.value.obj = skelObj
                    }
                }
            }
        }
    }

    /**
     * Clip names between which getTurnTransition allows a single turn clip; "stand" and
     * "rotation/0" belong to every prefix.
     */
    private fun getTurnableAnimations(prefix: String): Set<String> {
        return setOf(
            "$prefix/turn", "$prefix/start", "$prefix/stop", "$prefix/end", "$prefix/finish", "$prefix/stay",
            "stand", "$prefix/default", "$prefix/0", "rotation/0"
        )
    }

    /**
     * Replaces any earlier AI function without calling onExtractAI.
     */
    fun injectAI(func: (ActorHandle) -> Unit) {
        if (BuildFlags.debug && debugLog) {
            p("=== " + actor.name + ": injectAI")
        }
        ai = func
    }

    // Running mode, not Script.isRunning() (the script started and not finished)
    @get:JvmName("isRunMode")
    val isRunning: Boolean
        get() = stateClass == MoveAction::class && animationBase == "run"

    /**
     * Moves the actor by dx only long enough to read its screen X, then restores worldX. Only the
     * left edge of the container is tested, so moving right never counts as off-screen.
     */
    protected fun isOffScreen(dx: Float): Boolean {
        val left = container.globalToLocal(Vec2(0f, 0f)).v[0]
        val worldX = actor.worldX
        actor.worldX = actor.worldX + dx
        val result = actor.screenX < left
        actor.worldX = worldX
        return result
    }

    protected fun addApproach(data: ApproachData) {
        approaches.add(data)
    }

    fun toImageSpaceDelta(srcWS: Vec2, dstWS: Vec2): Vec2 = getImageSpaceDelta(srcWS, dstWS)

    /**
     * Both points are projected at ground height (y 0). Either argument can be changed in place
     * when its z is below 1e-6; see toImageSpace.
     */
    fun getImageSpaceDelta(srcWS: Vec2, dstWS: Vec2): Vec2 {
        return toImageSpace(dstWS).minus(toImageSpace(srcWS))
    }

    open fun onInit() {
    }

    /**
     * Uses this actor's own name as the atlas name.
     */
    protected fun loadSkeleton(
        skeletonName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (ActorHandle) -> Unit = {}
    ): ActorHandle {
        val name = requireNotNull(actor.name)
        return loadSkeleton(name, skeletonName, defAnimation, scale, onLoaded)
    }

    /**
     * Writes the raw actor position, so worldOffset is not applied, unlike worldPosition.
     */
    fun setPositionToNode(node: Int, dx: Float = 0f, dz: Float = 0f) {
        val position = graph.getNode(node).position
        actor.worldX = position.v[0] + dx
        actor.worldZ = position.v[1] + dz
    }

    /**
     * Returns at once with a hidden, unloaded handle whose assets come from this actor's
     * directory. Once loading finishes, onLoaded runs before the handle joins the container, and
     * neither happens if the view was disposed meanwhile. Nothing here makes it visible.
     */
    protected fun loadSkeleton(
        atlasName: String,
        skeletonName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (ActorHandle) -> Unit
    ): ActorHandle {
        val skeleton = ActorHandle(landscapeView)
        skeleton.setVisible(false)
        skeleton.name = skeletonName
        val name = checkNotNull(actor.name)
        skeleton.setAssetDir(name)
        skeleton.setAtlasName(atlasName)
        skeleton.setSkeletonFiles(arrayOf("$skeletonName.skel"))
        skeleton.setDefaultAnimation(defAnimation)
        skeleton.setScale(scale)
        skeleton.load { _ ->
            if (!villageView.isDisposed) {
                onLoaded(skeleton)
                villageView.container.addChild(skeleton)
            }
        }
        return skeleton
    }

    fun startRunning() {
        animationBase = "run"
        moveVelocity = runSpeed
    }

    @get:JvmName("eventBusValue")
    val eventBus
        get() = villageView.eventBus

    /**
     * Throws IllegalStateException when track 0 has no recorded entry, for example right after
     * clearTracks.
     */
    val currentTrack: SpineTrackEntry
        get() = checkNotNull(trackAnimations[0])

    protected open fun onApproach(data: ApproachData) {
    }

    protected open fun getAnimationSpeed(name: String, progress: Float): Float {
        return blendParam(name, progress)
    }

    /**
     * Returns how fast the actor travels while a clip plays. Turn clips, the base's end, finish
     * and stop clips, and "rotation/0" give 0. Walk clips and the main clip give animSpeedFactor ×
     * walkSpeed, for example 100 × 1.2 = 120. Other run clips give runSpeed. "rotation/45" and
     * "rotation/from_45" give |progress − 0.5| × 2, which is 1 at either end and 0 halfway, so
     * 0.25 gives 0.5. Anything else gives 0.
     */
    protected open fun blendParam(name: String, progress: Float): Float {
        if (!name.contains("/turn")) {
            if (listOf(
                    animationBase + "/end",
                    animationBase + "/finish",
                    animationBase + "/stop",
                    "rotation/0"
                ).contains(name)
            ) {
                return 0f
            }
            val base: Float
            val factor: Float
            // With base "run", "run/stop" has already returned 0 above, and "run" itself matches
            // the main name, so it takes the walk branch rather than runSpeed.
            if (!name.startsWith("walk") && name != getMainAnimationName()) {
                if (name.startsWith("run")) {
                    return runSpeed
                }
                if (!listOf("rotation/45", "rotation/from_45").contains(name)) {
                    return 0f
                }
                base = abs(progress - 0.5f)
                factor = 2f
            } else {
                base = animSpeedFactor
                factor = walkSpeed
            }
            return base * factor
        }
        return 0f
    }

    protected open fun onChangeDirection(animate: Boolean = true) {
    }

    /**
     * The override point for subclasses; nextCmd goes through here.
     */
    open fun setState(cmd: Action) {
        setAction(cmd)
    }

    /**
     * attach precedes start so the action has its actor when it begins. syncedTracks is cleared
     * before start, so sync pairs from the previous action never follow the new one.
     */
    open fun setAction(cmd: Action) {
        if (BuildFlags.debug && debugLog) {
            p("===" + actor.name + ".setState \"" + cmd.name + "\"")
        }
        cmd.attach(this)
        currentCmd = cmd
        stateClass = if (cmd.stateClass == Action::class) cmd::class else cmd.stateClass
        syncedTracks.clear()
        cmd.start()
    }

    @get:JvmName("currentAnimationSpeedValue")
    val currentAnimationSpeed: Float
        get() = getCurrentAnimationSpeed()

    /**
     * Speed of the clip on track 0, given its progress as trackTime / trackDuration; 0 when track
     * 0 is empty or unnamed.
     */
    fun getCurrentAnimationSpeed(): Float {
        val current = spineObject.state.getCurrent(0)
        if (current != null) {
            val animationName = current.animationName
            if (animationName != null) {
                return getAnimationSpeed(animationName, current.trackTime / current.trackDuration)
            }
        }
        return 0f
    }

    /**
     * Queries the loaded skeleton, so it needs the Spine state to hold its animations; spawn calls
     * it last.
     */
    protected fun updateTurnFlags() {
        hasTurnAnimation = spineObject.state.hasAnimation("walk/turn") || spineObject.state.hasAnimation("walk/0_to_45")
        has45Animation = spineObject.state.hasAnimation("walk/45") || spineObject.state.hasAnimation("walk/from_45")
    }

    open fun getFlipTransitions(cur: String, next: String): Array<String>? {
        return getTurnTransition(cur, next)
    }

    /**
     * Offers the one "<base>/turn" clip only when both names are in the turnable set, for example
     * "walk/stop" to "stand".
     */
    protected open fun getTurnTransition(cur: String, next: String): Array<String>? {
        return if (getTurnableAnimations().contains(cur) && getTurnableAnimations().contains(next)) {
            arrayOf(animationBase + "/turn")
        } else {
            null
        }
    }

    open fun notifyPointReached(point: Int) {
        onPointReached(point)
    }

    protected open fun onPointReached(point: Int) {
    }

    /**
     * Returns the Spine entry now playing the named clip on the track, or null when the clip does
     * not exist.
     */
    open fun playAnimation(
        track: Int,
        name: String,
        loop: Boolean = true,
        queue: Boolean = false,
        reverse: Boolean = false,
        delay: Float = 0f,
        mix: Float = Float.NaN
    ): SpineTrackEntry? {
        var mixDuration = mix
        val animName = resolveAnimationName(name)
        val prevName = resolveAnimationName(trackNames[track])
        // The existing entry is reused when it is unfinished or a loop is asked for; && binds
        // before ||. So a finished one-shot clip asked for again without loop starts over.
        if (animName == prevName && !queue) {
            val current = trackAnimations[track]
            if (current != null && !current.isComplete || loop) {
                if (loop) {
                    trackAnimations[track]?.setLoop(true)
                }
                return trackAnimations[track]
            }
        }
        val entry: SpineTrackEntry
        // A track above 0 that holds nothing is first set empty, so the clip mixes in from the
        // setup pose. A queued clip goes after the current one, and a delayed clip replaces the
        // track after a gap; otherwise the clip replaces the track at once.
        if (track > 0 && trackNames[track] == "") {
            spineObject.state.setEmptyAnimation(track, 0f)
            entry = spineObject.state.addAnimation(track, animName, loop, delay)
        } else if (queue) {
            entry = spineObject.state.addAnimation(track, animName, loop, delay)
        } else if (delay > 1e-06f) {
            spineObject.state.setEmptyAnimation(track, 0f)
            entry = spineObject.state.addAnimation(track, animName, loop, delay)
        } else {
            entry = spineObject.state.setAnimation(track, animName, loop)
        }
        // The failed request also erases the track's record, so the next call on this track treats
        // it as empty.
        if (entry.isNull) {
            trackNames[track] = ""
            trackAnimations[track] = null
            val message = "===" + actor.name + ": No such animation \"" + animName + "\" track:" + track
            severe(if (spineObject.state.isNull) "$message (state.isNull=true)" else message)
            return null
        }
        if (mixDuration.isNaN()) {
            // The lookup uses the previous raw name and the requested raw name, not the resolved
            // ones.
            mixDuration = getMixDuration(trackNames[track], name)
        }
        // Example: "walk/0" on track 0 with walkSpeed 1.5 and the default multiplier 1 gives a
        // time scale of 1.5.
        val timeScale = getSpeedMultiplier() * getAnimationTimeScale(track, name)
        entry.setMixDuration(mixDuration)
        entry.setTimeScale(timeScale)
        if (reverse) {
            entry.setReverse(true)
            // A reversed entry gets an extra zero-time update so its pose is applied before the
            // common update below.
            spineObject.update(0f)
        }
        spineObject.update(0f)
        if (BuildFlags.debug && debugLog) {
            val trackDuration = entry.trackDuration
            var message = "===  " + actor.name + ": tr" + track + ": \"" + prevName + "\" > \"" + animName +
                "\" mix=" + mixDuration + " loop=" + loop + " dur=" + trackDuration
            if (timeScale != 1f) {
                message = "$message speed=$timeScale"
            }
            if (queue) {
                message = "$message queue"
            }
            if (reverse) {
                message = "$message reverse"
            }
            p(if (queue && delay > 1e-06f) "$message delay=$delay" else message)
            if (name == trackNames[track]) {
                val current = trackAnimations[track]
                p(
                    "===  " + actor.name + ": condition to reuse: " + !queue + " && (" +
                        (current != null && !current.isComplete) + " || " + loop + ")"
                )
            }
        }
        // The raw name is stored, not the resolved one; the comparison at the top resolves both
        // sides again.
        trackNames[track] = name
        trackAnimations[track] = entry
        return entry
    }

    fun startWalking() {
        animationBase = "walk"
        moveVelocity = maxVelocity
    }

    val villageLandscape: VillageLandscape
        get() = landscapeView.landscape as VillageLandscape

    fun playSoundPath(path: String, loop: Boolean, volume: Float): Sound {
        val sound = villageView.soundManager.getSound(path)
        playSound(sound, loop, volume)
        return sound
    }

    val villageView
        get() = villageLandscape.view

    /**
     * updateSoundPosition sets pan and a distance volume; the volume is then replaced by level ×
     * volume. A loop count of −1 is passed for looping, 0 otherwise.
     */
    fun playSound(sound: Sound, loop: Boolean = false, volume: Float = 1f) {
        updateSoundPosition(sound)
        sound.setLoopCount(if (loop) -1 else 0)
        sound.setVolume(sound.level * volume)
        sound.play()
    }

    fun run() = startRunning()

    fun walk() = startWalking()

    fun trackAnimations() = trackAnimations

    fun trackNames() = trackNames

    // The idle hook: ReturnAction calls it when the queue is empty, to queue the next actions
    open fun onQueueEmpty() {
    }

    open fun getBaseIdleSpeed(): Float = 0f

    @get:JvmName("baseIdleSpeedValue")
    val baseIdleSpeed: Float
        get() = getBaseIdleSpeed()

    // Java-style setters and flags under the names the actions and characters call
    fun setActive(value: Boolean) {
        isActive = value
    }

    fun setFrozen(value: Boolean) {
        isFrozen = value
    }

    fun setMoveSpeed(value: Float) {
        moveSpeed = value
    }

    fun setDirection(value: Int) {
        direction = value
    }

    fun setLookTarget(value: Vec2) {
        targetPoint = value
    }

    protected fun setTurnMode(value: TurnMode) {
        turnMode = value
    }

    protected fun setInstantMix(value: Boolean) {
        isInstantTransition = value
    }

    protected fun isInstantMix(): Boolean = isInstantTransition

    fun has45AnimationFlag(): Boolean = has45Animation

    fun hasTurnAnimationFlag(): Boolean = hasTurnAnimation

    fun getSpineActor(): ActorHandle = spineActor

    fun getElapsedTime(): Float = elapsedTime

    fun getSpineObject(): SpineObject = spineObject

    fun isDebugEnabled(): Boolean = debugLog

    fun getDirection(): Int = direction

    fun getWaypointsSet(): WaypointGraph = graph

    fun setMovementMode(value: MovementMode) {
        movementMode = value
    }

    val movementState: MovementMode
        get() = movementMode

    fun getEventBus(): EventBus = villageView.eventBus

    fun getWorldPosition(): Vec2 = worldPosition

    fun getWalkSpeed(): Float = walkSpeed

    fun setWalkSpeed(value: Float) {
        walkSpeed = value
    }

    fun getWalkFactor(): Float = walkFactor

    fun setWalkFactor(value: Float) {
        walkFactor = value
    }

    fun setOffsetY(value: Float) {
        offsetY = value
    }

    fun setAngleTolerance(value: Float) {
        angleTolerance = value
    }

    protected fun getRunSpeed(): Float = runSpeed

    fun getVelocity(): Transform = motion

    fun setVelocity(value: Transform) {
        motion = value
    }

    fun setAnimSpeed(value: Float) {
        animSpeedFactor = value
    }

    protected val displayObject: ActorHandle
        get() = spineActor

    // Names of the straight walk clips of the current base
    val defaultActions: Collection<String>
        get() = listOf("$animationBase/0", "$animationBase/$animationBase", "$animationBase/default")

    open fun canFlip(): Boolean = hasTurnAnimation

    open fun reset() {
    }

    // Distance the actor keeps moving while the given clip plays (a stop clip moves it no further)
    fun getAnimationSpeedFor(name: String): Float = blendParam(name, 0f)

    open val turnName: String
        get() = "$animationBase/turn"

    // Runs a sub-script on the actor's ticker beside this one
    fun runScript(script: Script) {
        if (script.ticker == null) script.ticker = ticker
        script.start()
    }

    /**
     * Appends to the end of cmds; it runs only after every action queued before it.
     */
    open fun addAction(cmd: Action): Boolean {
        return addCmd(cmd)
    }

    private fun addCmd(cmd: Action): Boolean {
        return cmds.add(cmd)
    }

    protected open fun getMixDuration(cur: String, next: String): Float {
        return getTransitionDelay(cur, next)
    }

    /**
     * Gives 0 (no mix) when instant mode is on, when nothing was on the track (the first clip
     * after clearTracks), when leaving one of the base's "_flip_" clips, or between two rotation
     * clips. Every other change mixes for 0.25 s, for example "walk/0" to "walk/turn".
     */
    protected open fun getTransitionDelay(cur: String, next: String): Float {
        if (isInstantTransition) {
            return 0f
        }
        if (cur == "") {
            return 0f
        }
        if (cur.startsWith(animationBase + "/") && cur.contains("_flip_")) {
            return 0f
        }
        if (cur.startsWith("rotation/") && next.startsWith("rotation/")) {
            return 0f
        }
        return 0.25f
    }

    // Pans the sound by screen position and fades it with distance
    protected fun applySoundPosition(sound: Sound) = updateSoundPosition(sound)

    protected fun updateSoundPosition(sound: Sound) {
        // Maps the actor's global X to pan −1 at the left edge of the stage and +1 at the right.
        // The volume multiplies three fades: exp(−|pan|/2), so about 0.61 at an edge; exp(−(z −
        // 740)/500) for depth past 740, so about 0.37 at z 1240; and a smoothstep on the distance
        // of screen X from the viewport middle, with edges 0.65 and 0.5.
        val pan = container.localToGlobal(Vec2(actor.screenX, actor.screenY)).v[0] / landscapeView.stage.width * 2f - 1f
        val volume = exp(-abs(pan) * 0.5f) *
            exp(-max(actor.worldZ - 740f, 0f) / 500f) *
            MathUtils.smoothstep(abs(actor.screenX / villageLandscape.viewport.width - 0.5f), 0.65f, 0.5f)
        // Clamped because an actor outside the stage gives a pan beyond ±1.
        sound.setPan(min(max(pan, -1f), 1f))
        sound.setVolume(volume)
    }

    fun addWait(ms: Long) {
        // The milliseconds are truncated to Int.
        addCmd(WaitAction(ms.toInt()))
    }

    open fun getMainAnimationName(): String {
        return animationBase
    }

    fun playSoundPathDelayed(delay: Long, path: String, loop: Boolean, volume: Float) {
        // checkNotNull throws IllegalStateException when no main thread exists; the sound is
        // started there after the delay.
        val thread = checkNotNull(Platform.mainThread)
        thread.schedule({ playSoundPath(path, loop, volume) }, delay)
    }

    protected fun initSpineActor() = spawn()

    /**
     * Must precede any playback. Clearing the tracks resets trackNames, so the next playAnimation
     * gets no mix. Lighting is applied once from the actor's distance. Turn flags are read after
     * the skeleton has been set up.
     */
    protected fun spawn() {
        check(!isSpawned)
        isSpawned = true
        spineObject.setPlaying(true)
        spineObject.setUseCulling(true)
        spineObject.onPostUpdate.removeAll()
        clearTracks()
        val colorTransform = spineObject.requestColorTransform()
        landscapeView.context.applyLight(colorTransform, actor.distanceMeters, "ground")
        spineObject.applyColorTransform()
        actor.vx = 0f
        actor.setZOrderUpdateEnabled(true)
        actor.setVisible(true)
        updateTurnFlags()
    }

    /**
     * Planar impulse (x, z) divided by mass is added to the velocity; the vertical component is
     * left alone.
     */
    protected fun applyImpulse(impulse: Vec2, mass: Float) {
        motion.v[0] = motion.v[0] + impulse.v[0] / mass
        motion.v[2] = motion.v[2] + impulse.v[1] / mass
    }

    fun playSoundDelayed(delay: Long, sound: Sound, loop: Boolean = false) {
        val thread = checkNotNull(Platform.mainThread)
        thread.schedule({ playSound(sound, loop) }, delay)
    }

    /**
     * The position is written after spawn and without worldOffset.
     */
    protected fun spawnAt(x: Float, z: Float) {
        spawn()
        actor.worldX = x
        actor.worldZ = z
    }

    fun addMoveToNode(node: Int, dx: Float = 0f, dz: Float = 0f) {
        addCmd(MoveAction(node, dx, dz))
    }

    protected fun spawn(node: Int, dx: Float = 0f, dz: Float = 0f) {
        spawn()
        val position = graph.getNode(node).position
        actor.worldX = position.v[0] + dx
        actor.worldZ = position.v[1] + dz
    }

    protected fun spawn(node: Int, offset: Vec2) {
        spawn(node, offset.v[0], offset.v[1])
    }

    fun addExactMoveToNode(node: Int, dx: Float, dz: Float) {
        val move = MoveAction(node, dx, dz)
        move.setExact(true)
        addCmd(move)
    }

    protected fun spawnAt(worldPos: Vec2) {
        spawnAt(worldPos.v[0], worldPos.v[1])
    }

    fun addPlayAnimation(name: String, loop: Boolean = false, queue: Boolean = false) {
        addCmd(PlayAnimationAction(name, !queue, loop))
    }

    fun playVillageSoundOnce(name: String): Sound = playVillageSound(name)

    fun playVillageSound(name: String, loop: Boolean = false): Sound {
        val sound = villageView.soundManager.getSound("village/$name")
        playSound(sound, loop)
        return sound
    }

    /**
     * Does nothing when the track holds no name; NaN is treated as 0. Only the name is cleared, so
     * a later playAnimation on a track above 0 takes the empty-then-add path.
     */
    fun stopAnimation(track: Int, mix: Float = 0f) {
        if (trackNames[track] == "") {
            return
        }
        var mixDuration = mix
        if (mixDuration.isNaN()) {
            mixDuration = 0f
        }
        spineObject.state.setEmptyAnimation(track, mixDuration)
        if (BuildFlags.debug && debugLog) {
            p("===  " + actor.name + ": tr" + track + ": \"" + trackNames[track] + "\" > \"\" mix=" + mixDuration)
        }
        trackNames[track] = ""
    }

    /**
     * onInit runs before "appear" is sent, and the IdleAction is installed last; that sets
     * currentCmd for the first tick.
     */
    override fun doInit() {
        onInit()
        eventBus.dispatch(EventBus.Event("appear", this))
        setState(IdleAction())
    }

    fun addScript(script: Script, callback: ((Script) -> Unit)? = null) {
        addCmd(RunScriptAction(script, callback))
    }

    open fun getAngleBias(): Float {
        return 0f
    }

    protected fun playVillageSoundDelayed(delay: Long, name: String, loop: Boolean = false) {
        val thread = checkNotNull(Platform.mainThread)
        thread.schedule({ playVillageSound(name, loop) }, delay)
    }

    /**
     * Listeners come off every recorded track entry. The paired scene, the approach list and the
     * trace are dropped whether or not the actor disappears.
     */
    override fun doFinish() {
        super.doFinish()
        if (BuildFlags.debug || BuildFlags.verbose) {
            p("=== finish script: $id")
        }
        for (entry in trackAnimations) {
            entry?.removeListener()
        }
        currentPairedScene?.dispose()
        approaches.clear()
        trace?.dispose()
        if (disappearOnFinish) {
            eventBus.dispatch(EventBus.Event("disappear", this))
            actor.setVisible(false)
        }
    }

    protected open fun resolveAnimationName(name: String): String {
        return name
    }

    /**
     * Records the attachment with no skeleton yet, replacing any earlier one under that name, and
     * tries to attach at once. If the named actor is not present or has no texture, updateActor
     * keeps retrying.
     */
    fun attachSkeletonToSlot(
        slot: String,
        bone: String,
        mass: Float,
        scale: Float,
        angBias: Float,
        sx: Float,
        sy: Float,
        x: Float,
        y: Float,
        mixDuration: Float,
        discardSlot: Boolean,
        actorName: String
    ) {
        attachments[actorName] = Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, null)
        attachActorToSlot()
    }

    /**
     * Projects a ground point (y 0). A z below 1e-6 is logged and raised to 1e-6 in the caller's
     * own vector before projecting.
     */
    fun toImageSpace(posWS: Vec2): Vec2 {
        if (posWS.v[1] < 1e-06f) {
            severe(actor.name + ".toImageSpace() z is too small: " + posWS.v[1] + ". worldZ=" + actor.worldZ)
            posWS.v[1] = 1e-06f
        }
        return landscapeView.camera.project(Transform(posWS.v[0], 0f, posWS.v[1]))
    }

    /**
     * Attaches immediately. Throws when the actor is not an ActorHandle, and the cast of the name
     * throws when it is null.
     */
    fun attachSkeletonToSlot(
        slot: String,
        bone: String,
        mass: Float,
        scale: Float,
        angBias: Float,
        sx: Float,
        sy: Float,
        x: Float,
        y: Float,
        mixDuration: Float,
        discardSlot: Boolean,
        actor: Actor
    ) {
        val name = actor.name as String
        val skelObj = checkNotNull(actor as? ActorHandle).spineObject
        spineObject.attachSkeletonToSlot(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, skelObj)
        attachments[name] = Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, skelObj)
    }

    /**
     * Throws IndexOutOfBoundsException on an empty queue, so callers must check cmds first.
     */
    fun nextCmd() {
        currentCmd = cmds[0]
        cmds.removeFirst()
        setState(currentCmd)
    }

    fun toImageSpace(posWS: Transform): Vec2 {
        if (posWS.v[2] < 1e-06f) {
            severe(actor.name + ".toImageSpace() z is too small: " + posWS.v[2] + ". worldZ=" + actor.worldZ)
            posWS.v[2] = 1e-06f
        }
        return landscapeView.camera.project(posWS)
    }

    /**
     * Takes the starting direction from the actor, so later direction changes compare against it.
     */
    override fun doStart() {
        if (BuildFlags.debug || BuildFlags.verbose) {
            p("=== run script: $id")
        }
        direction = actor.direction
    }

    /**
     * Resets Spine and the track records together, so both agree that all tracks are empty.
     */
    protected fun clearTracks() {
        spineObject.state.clearTracks()
        spineObject.state.setEmptyAnimations(0f)
        spineObject.skeleton.setToSetupPose()
        trackNames.fill("")
        trackAnimations.fill(null)
        if (BuildFlags.debug && debugLog) {
            p("===  " + actor.name + ": clear all tracks")
        }
    }

    /**
     * With the default predicate it empties the whole queue; returns whether anything was removed.
     */
    fun removeCmd(predicate: (Action) -> Boolean = { true }): Boolean {
        return cmds.removeAll(predicate)
    }

    /**
     * The depth comes from the screen Y through the camera, so a screen point maps onto the ground
     * plane.
     */
    fun toWorldSpace(posIS: Vec2): Transform {
        return toWorldSpace(posIS, landscapeView.camera.screenYToZ(posIS.v[1]))
    }

    override fun doTick(deltaMs: Long) {
        updateActor(deltaMs)
    }

    /**
     * Order matters: pending attachments are resolved before the action ticks, so the action sees
     * them. Tracks are synced after it, so pairs it set this tick apply at once.
     */
    open fun updateActor(deltaMs: Long) {
        super.doTick(deltaMs)
        attachActorToSlot()
        val dt = deltaMs / 1000f
        elapsedTime += dt
        currentCmd.tick(dt)
        traceTime += deltaMs
        val trace = trace
        // Keeps at most 30 samples taken 200 ms apart, about six seconds. Alpha is sqrt(i / n), so
        // the oldest point is transparent and with 30 points the 15th has alpha ≈ 0.71.
        if (trace != null && traceTime >= 200L) {
            tracePoints.add(worldPosition)
            if (tracePoints.size > 30) {
                tracePoints.removeFirst()
            }
            traceTime = 0L
            val points = Array(tracePoints.size) { i ->
                val point = tracePoints[i]
                val projector = villageLandscape.projector
                Vec2(projector.projectX(point.v[0], point.v[1]), projector.projectY(0f, point.v[1]))
            }
            trace.setPoints(points)
            val colors = Array(tracePoints.size) { i ->
                Rgba(1f, 0.5f, 0f, sqrt(i.toFloat() / tracePoints.size))
            }
            trace.setColors(colors)
        }
        val current = spineObject.state.getCurrent(0)
        if (current != null) {
            for (pair in syncedTracks) {
                if (pair.first == current) {
                    pair.second.trackTime = pair.first.trackTime
                }
            }
        }
        updateApproaches()
        currentPairedScene?.update()
    }

    /**
     * The default has no flip clip and reports completion immediately.
     */
    open fun flipAnimation(backward: Boolean, nextAnim: String, onDone: () -> Unit) {
        onDone()
    }

    fun toWorldSpace(posIS: Vec2, z: Float): Transform {
        return Transform(
            landscapeView.camera.screenToWorldX(posIS.v[0], z),
            landscapeView.camera.screenToWorldY(posIS.v[1], z),
            z
        )
    }

    protected open fun onExtractAI() {
    }

    fun detachSkeletonFromSlot(actorName: String, slot: String) {
        spineObject.removeSkeletonFromSlot(slot)
        attachments.remove(actorName)
    }

    // Applies the direction without the change-of-direction hook
    fun updateDirectionStatic() = updateDirection(false)

    /**
     * The change is detected before the assignment, so onChangeDirection runs only when notify is
     * set and the value really differed.
     */
    fun updateDirection(notify: Boolean = true) {
        val changed = spineActor.direction != direction
        spineActor.direction = direction
        if (notify && changed) {
            onChangeDirection()
        }
    }

    open fun getAnimationAngle(animName: String): Float {
        return 0f
    }

    // Keeps the actor from walking too far into the street between nodes 9 and 3
    fun applyFloorClamp(dt: Float) = keepOffStreet(dt)

    /**
     * Acts only when nodes 9, 3 and 15 all exist. The zone is x from node 9 + 5 to node 3, with z
     * below the midpoint of nodes 15 and 9. Past streetZ − 1 the z velocity is zeroed and the
     * excess decays by exp(−10·dt). Example: limit 499, z 509, dt 0.1 gives 499 + 10 × 0.368 ≈
     * 502.7.
     */
    fun keepOffStreet(dt: Float) {
        if (graph.hasNodes(listOf(9, 3, 15))) {
            val node9 = graph.getNode(9).position
            val node3 = graph.getNode(3).position
            val node15 = graph.getNode(15).position
            if (actor.worldX > node9.v[0] + 5f && actor.worldX < node3.v[0] &&
                actor.worldZ < (node15.v[1] + node9.v[1]) / 2f
            ) {
                val limitZ = VillageLandscape.streetZ - 1f
                if (actor.worldZ > limitZ) {
                    motion.v[2] = 0f
                    actor.worldZ = limitZ + (actor.worldZ - limitZ) * exp(-dt * 10f)
                }
            }
        }
    }

    // Estimated time to reach the end of the queued moves
    protected fun estimateMoveTime(): Float {
        // Follows the unbroken run of queued MoveActions to its last target, and measures the
        // straight-line distance to it.
        var move = currentCmd as? MoveAction ?: return 0f
        for (cmd in cmds) {
            val next = cmd as? MoveAction ?: break
            move = next
        }
        val delta = move.getTargetPosition(this).minus(worldPosition)
        val distance = sqrt(delta.v[0] * delta.v[0] + delta.v[1] * delta.v[1])
        var speed = motion.length()
        if (abs(speed - 0f) < 1e-06f) {
            // At rest, half the clip speed stands in for velocity, 35% more under INERTIA; check
            // throws if that is still zero. Example: distance 100 and speed 2 with inertiaFactor
            // 54.6875 and multiplier 1 give 100 / 109.375 ≈ 0.91 s.
            speed = getCurrentAnimationSpeed() * 0.5f
            if (movementMode == MovementMode.INERTIA) {
                speed *= 1.35f
            }
        }
        check(!(abs(speed - 0f) < 1e-06f))
        return distance / (inertiaFactor * getSpeedMultiplier() * speed)
    }

    fun applyForce(force: Transform, damping: Float, dt: Float) = updateMotion(force, damping, dt)

    /**
     * Steps are capped at 0.1 s, so a long frame cannot overshoot.
     */
    fun updateMotion(force: Transform, damping: Float, dt: Float) {
        val step = min(dt, 0.1f)
        val position = Vec2(actor.worldX, actor.worldZ).minus(worldOffset)
        // Under gravity a constant 200 pushes y toward the ground. The pending vertical impulse is
        // spent here once.
        val lift = Transform(0f, if (gravityEnabled) verticalImpulse + 200f else 0f, 0f)
        verticalImpulse = 0f
        val total = Transform(force.v[0] + lift.v[0], force.v[1] + lift.v[1], force.v[2] + lift.v[2])
        when (movementMode) {
            // Velocity += (force − 0.9 × damping × velocity) × step. Example: damping 1, vx 10, no
            // force, step 0.1 gives 10 − 0.9 = 9.1.
            MovementMode.INERTIA -> {
                val current = motion
                val damped = Transform(current.v[0] * damping, current.v[1] * damping, current.v[2] * damping)
                val friction = Transform(damped.v[0] * 0.9f, damped.v[1] * 0.9f, damped.v[2] * 0.9f)
                val accel = Transform(total.v[0] - friction.v[0], total.v[1] - friction.v[1], total.v[2] - friction.v[2])
                val previous = motion
                val deltaV = Transform(accel.v[0] * step, accel.v[1] * step, accel.v[2] * step)
                motion = Transform(previous.v[0] + deltaV.v[0], previous.v[1] + deltaV.v[1], previous.v[2] + deltaV.v[2])
            }
            MovementMode.NO_INERTIA -> {
                // The velocity is simply half the force, so with gravity alone y is 100.
                motion = Transform(total.v[0] * 0.5f, total.v[1] * 0.5f, total.v[2] * 0.5f)
            }
        }
        if (speedLimit > 1.0001f) {
            val planar = Vec2(motion.v[0], motion.v[2]).limit(speedLimit)
            motion = Transform(planar.v[0], motion.v[1], planar.v[1])
        }
        // The height is integrated, and any position at or below the surface is snapped onto it
        // with the vertical speed zeroed. Ground is the negated hill height because y grows
        // downward.
        if (gravityEnabled) {
            val ground = -getHillHeight(worldPosition)
            actor.worldY = actor.worldY + motion.v[1] * step
            if (actor.worldY >= ground) {
                actor.worldY = ground
                motion.v[1] = 0f
                motion.v[1] = 0f
            }
            val worldY = actor.worldY
            check(!worldY.isInfinite() && !worldY.isNaN())
        }
        // Horizontal movement is skipped past x 10000 or when planar speed is about zero. It also
        // ends early when the step projects to no visible screen movement.
        if (!(position.v[0] > 10000.0)) {
            val horizontal = Vec2(motion.v[0], motion.v[2])
            if (!(horizontal.v[0] * horizontal.v[0] + horizontal.v[1] * horizontal.v[1] <= 1e-06f)) {
                val next = position.plus(Vec2(motion.v[0], motion.v[2]).times(step))
                val from = toImageSpace(position)
                val dir = toImageSpace(next).minus(from)
                if (dir.v[0] * dir.v[0] + dir.v[1] * dir.v[1] <= 1e-06f) {
                    return
                }
                dir.normalize()
                val angle: Float
                val maxAngle: Float
                when (turnMode) {
                    TurnMode.BY_DIRECTION -> {
                        // |dir.x| is 1 for sideways screen motion and 0 for vertical, so the angle
                        // runs from 0 to π.
                        angle = acos(abs(dir.v[0])) * 2f
                        maxAngle = PI.toFloat()
                    }
                    TurnMode.BY_ANIMATION -> {
                        // BY_ANIMATION requires a clip on track 0 and throws without one; the
                        // clip's angle is measured against 90.
                        val current = checkNotNull(spineObject.state.getCurrent(0))
                        angle = abs(getTrackAngle(current)).toFloat()
                        maxAngle = 90f
                    }
                }
                val ratio = angle / maxAngle
                val forward = inertiaFactor
                val diagonal = diagonalSpeedFactor
                // The factor blends from inertiaFactor to diagonalSpeedFactor over ratio 0 to 0.5,
                // and then on to sideSpeedFactor from 0.5 to 1. It is then scaled by the camera
                // scale at this depth. Example: screen direction (0.707, 0.707) gives angle π/2,
                // ratio 0.5, factor exactly diagonalSpeedFactor.
                val partial = forward + (diagonal - forward) * MathUtils.smoothstep(ratio, 0f, 0.5f)
                val factor = (partial + (sideSpeedFactor - partial) * MathUtils.smoothstep(ratio, 0.5f, 1f)) *
                    landscapeView.camera.getScale(position.v[1])
                val planar = Vec2(motion.v[0], motion.v[2])
                val distance = factor * sqrt(planar.v[0] * planar.v[0] + planar.v[1] * planar.v[1]) * getBaseSpeedMultiplier()
                // The step is taken in image space and mapped back through toWorldSpace, so the
                // new world z follows the new screen Y.
                val target = toWorldSpace(from.plus(dir.times(step).times(distance)))
                val newPosition = Vec2(target.v[0], target.v[2]).plus(worldOffset)
                actor.worldX = newPosition.v[0]
                actor.worldZ = newPosition.v[1]
                val worldX = actor.worldX
                check(!worldX.isInfinite() && !worldX.isNaN())
                val worldZ = actor.worldZ
                check(!worldZ.isInfinite() && !worldZ.isNaN())
                return
            }
        }
    }

    /**
     * Clears the AI only when the given function equals the one installed; returns whether it did.
     */
    fun extractAIIfCurrent(func: (ActorHandle) -> Unit): Boolean {
        if (ai == func) {
            extractAI()
            return true
        }
        return false
    }

    protected open fun getSpeedMultiplier(): Float {
        return getBaseSpeedMultiplier()
    }

    protected open fun getBaseSpeedMultiplier(): Float {
        return defaultTimeScale
    }

    open fun runTransitionAnimations(
        cur: String,
        next: String,
        loop: Boolean,
        mix: Float = Float.NaN,
        onFinish: (Boolean) -> Unit = {}
    ): SpineTrackEntry? {
        return playTransition(cur, next, loop, true, mix, onFinish)
    }

    fun applyForceXZ(force: Vec2, damping: Float, dt: Float) = updateMotion(force, damping, dt)

    fun updateMotion(force: Vec2, damping: Float, dt: Float) {
        updateMotion(Transform(force.v[0], 0f, force.v[1]), damping, dt)
    }

    fun extractAI() {
        if (BuildFlags.debug && debugLog) {
            p("=== " + actor.name + ": extractAI")
        }
        onExtractAI()
        ai = null
    }

    /**
     * The listener of the current track 0 entry is removed first. onFinish is called before
     * returning, not when the clips end, and it is not called at all when there are no
     * transitions.
     */
    protected fun playTransition(
        cur: String,
        next: String,
        loop: Boolean,
        useTransition: Boolean,
        mix: Float,
        onFinish: (Boolean) -> Unit
    ): SpineTrackEntry? {
        var mixDuration = mix
        val transitions = getTransitionAnimations(cur, next)
        trackAnimations[0]?.removeListener()
        val entry: SpineTrackEntry?
        if (useTransition && transitions != null && spineObject.state.hasAnimation(transitions[0])) {
            var queue = false
            for (transition in transitions) {
                playAnimation(0, transition, false, queue, false, 0f, mixDuration)
                mixDuration = 0f
                queue = true
            }
            entry = playAnimation(0, next, loop, queue, false, 0f, mixDuration)
            onFinish(true)
        } else {
            if (transitions != null) {
                // true when the caller turned transitions off, false when the first transition
                // clip is missing.
                onFinish(!useTransition)
            }
            // With transitions off the target replaces track 0 with no mix. The flag is then reset
            // to false, whatever it was before.
            isInstantTransition = !useTransition
            entry = playAnimation(0, next, loop, false, false, 0f, mixDuration)
            isInstantTransition = false
        }
        return entry
    }

    protected open fun getAngleByAnimation(anim: String, trackTime: Float = 0f, duration: Float = 1f): Int {
        return getRotationAngle(anim, trackTime, duration)
    }

    protected open fun getRotationAngle(anim: String, trackTime: Float = 0f, duration: Float = 1f): Int {
        return 0
    }

    /**
     * 0 when the entry has no animation name.
     */
    fun getTrackAngle(track: SpineTrackEntry): Int {
        val animationName = track.animationName ?: return 0
        return getAngleByAnimation(animationName, track.trackTime, track.trackDuration)
    }

    protected open fun getTransitionAnimations(cur: String, next: String): Array<String>? {
        return getTransitionPath(cur, next)
    }

    protected open fun getTransitionPath(cur: String, next: String): Array<String>? {
        return getRunWalkTransition(cur, next)
    }

    /**
     * The default has no intermediate clips, so playTransition plays the target directly.
     */
    protected open fun getRunWalkTransition(cur: String, next: String): Array<String>? {
        return null
    }

    /**
     * Below 20° the straight clip is used, below 60° the 45° clip, otherwise the 90° clip. toward
     * selects "45"/"90" versus "from_45"/"from_90". A NaN angle fails both tests and picks the 90°
     * clip. A missing clip falls back through "<base>/0", "<base>/<base>" and "<base>/default" to
     * "walk/0"; that last one is returned even when absent, with an error logged.
     */
    open fun getWalkAnimation(angle: Float, toward: Boolean): String {
        var name: String? = null
        if (toward) {
            if (!(angle < 20f)) {
                name = if (angle < 60f) animationBase + "/45" else animationBase + "/90"
            }
        } else if (!(angle < 20f)) {
            name = if (angle < 60f) animationBase + "/from_45" else animationBase + "/from_90"
        }
        if (name == null || !spineObject.state.hasAnimation(name)) {
            name = if (spineObject.state.hasAnimation(animationBase + "/0")) {
                animationBase + "/0"
            } else if (spineObject.state.hasAnimation(animationBase + "/" + animationBase)) {
                animationBase + "/" + animationBase
            } else if (spineObject.state.hasAnimation(animationBase + "/default")) {
                animationBase + "/default"
            } else {
                "walk/0"
            }
        }
        if (!spineObject.state.hasAnimation(name)) {
            severe("=== " + actor.name + ": can't find \"" + name + "\". Animation can look weird")
        }
        return name
    }

    protected open fun getAnimationTimeScale(track: Int, name: String): Float {
        return getAnimationSpeed(track, name)
    }

    /**
     * Only "walk/" clips on track 0 follow walkSpeed, so run clips play at scale 1.
     */
    protected open fun getAnimationSpeed(track: Int, name: String): Float {
        return if (name.startsWith("walk/") && track == 0) {
            walkSpeed
        } else if (name.startsWith("rotation/")) {
            rotationTimeScale
        } else {
            1f
        }
    }

    protected open fun getTurnableAnimations(): Set<String> {
        return getSpecialTransitions()
    }

    /**
     * The union of the walk and run sets, for example "walk/turn", "run/stop" and "stand".
     */
    protected open fun getSpecialTransitions(): Set<String> {
        return getTurnableAnimations("walk") + getTurnableAnimations("run")
    }

    /**
     * Builds a new Vec2 on every read, so callers may keep it without it changing underneath them.
     */
    @get:JvmName("worldPositionValue")
    val worldPosition: Vec2
        get() = Vec2(actor.worldX, actor.worldZ).minus(worldOffset)

    /**
     * True when any bit of flag is set in flags; a zero flag always gives false.
     */
    protected fun hasFlag(flag: UInt): Boolean {
        return (flag and flags) != 0u
    }

    /**
     * True only with nothing queued and an idle-state action running.
     */
    @get:JvmName("isIdleNow")
    val isIdle: Boolean
        get() = cmds.isEmpty() && stateClass == IdleAction::class

    companion object

    /**
     * dist is the trigger radius. isInside and approachCount are runtime state changed by
     * updateApproaches, and they take part in equals and hashCode.
     */
    data class ApproachData(
        val actorName: String,
        var cachedActor: ActorHandle? = null,
        val dist: Float,
        var approachCount: Int = 0,
        var isInside: Boolean = false
    ) {
        constructor(actorName: String, radius: Float) : this(actorName, null, radius)
    }

    /**
     * obj stays null until the skeleton is attached; attachActorToSlot retries only those entries.
     */
    data class Attachment(
        var slot: String,
        var bone: String,
        val mass: Float,
        val scale: Float,
        val angBias: Float,
        val sx: Float,
        val sy: Float,
        val x: Float,
        val y: Float,
        val mixDuration: Float,
        val discardSlot: Boolean,
        var obj: SpineObject?
    )

    enum class MovementMode {
        INERTIA,
        NO_INERTIA
    }

    enum class TurnMode {
        BY_DIRECTION,
        BY_ANIMATION
    }
}
