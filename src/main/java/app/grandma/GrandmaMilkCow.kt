/*
 * Drives the grandma through a milking visit: she gets to a spot beside the cow, milks it with a
 * bucket and goes home when rain starts or when enough milking time has built up. onStart queues
 * the spawn or route, then WaitCow, TurnToCow and a starting MilkAction. After that,
 * chooseNextAction adds one milking loop at a time until the finish branch queues the end
 * animation, the route to the door and going inside. A separate bucket skeleton is loaded in
 * onInit and attached on the left or right; MilkAction's spine events and applyFillState switch
 * its side and animation. The "rain" subscription made in onStart feeds onEvent, and onDispose
 * ends it.
 */
package app.grandma

import action.Action
import action.EndAction
import action.IdleAction
import action.StandAction
import action.ReturnAction
import action.RouteAction
import action.StopMoveCommand
import character.CharacterActor
import character.HomeDoor
import nav.normalize
import events.EventBus
import geom.Vec2
import rs.lib.mp.spine.SpineObject
import village.cow.CowActor
import village.cow.WanderController
import actors.ActorHandle
import app.grandma.GrandmaController as SceneController
import kotlin.math.exp
import map.WaypointGraph

class GrandmaMilkCow(controller: SceneController, actor: ActorHandle, private val startFlags: Int): GrandmaActor("grandma_milk_cow", controller, actor, startFlags), EventBus.EventListener {
    /**
     * Set only by a "rain" event; once true, the next chooseNextAction takes the finish branch.
     */
    private var rainStarted = false
    /**
     * Sum of the dt values seen while a loop action (type 2 or 3) runs; once it is above 10f,
     * milking ends.
     */
    private var milkAmount = 0f
    private var bucketLeft = false
    private var bucketRight = false
    /**
     * Assigned in onInit, so bucketSpine and onDispose need onInit to have run first.
     */
    private lateinit var bucketActor: ActorHandle
    private val bucketSpine: SpineObject
        get() = bucketActor.spineObject
    private var milkMode: String? = null

    private val cowActor: ActorHandle
        get() = partner.mainActor
    private val cowScript: CowActor?
        get() = (cowActor.script as WanderController?)?.currentScript as? CowActor
    private val isCowReady: Boolean
        get() = cowActor.spineObject.isLoaded && cowScript != null
    /**
     * Indexed by MilkAction.actionType in pairs: 0/1 start, 2/3 milk loop, 4/5 end, so startIndex
     * + 2 and startIndex + 4 keep the same variant.
     */
    private val milkAnimations = arrayOf("milk/start", "milk/start2", "milk/milk", "milk/milk2", "milk/end", "milk/end2")
    // picked once: selects one of the paired animation variants
    private val startIndex = seededRandom.nextInt(2)
    /**
     * Waypoint id of the milking spot: 42 by default, 18 in instant mode, 37 or 42 depending on
     * the cow's side, or 25 as the fallback.
     */
    private var milkPosition = 42
    val milkTarget: Int
        get() = milkPosition
    var milkOffset = Vec2(0f)
        private set

    // horizontal offset depends on the chosen milking waypoint
    val targetOffset: Vec2
        get() {
            // Each read rewrites x on the shared milkOffset and returns that same instance, so
            // assigning targetOffset.y in onStart changes milkOffset.y; for example, waypoint 37
            // gives x = 100.
            milkOffset.x = when (milkPosition) {
                18 -> -100f
                37 -> 100f
                42 -> 50f
                else -> 0f
            }
            return milkOffset
        }

    init {
        isFlipSuppressed = true
    }

    fun setMode(mode: String?) {
        milkMode = mode
        // The instant milking spot (onStart's) is known before onInit tells the cow where to stand.
        if (mode == "instant_milk") milkPosition = 18
    }

    /**
     * Detaching first keeps a single "bucket" item attached; the left side uses layer 1 with a -30
     * y offset.
     */
    private fun setBucketLeft(value: Boolean) {
        bucketLeft = value
        if (value) {
            detachItem("bucket")

            attachItem(laneId = 0, layer = 1, name = "bucket", item = null, alpha = 0f, scale = 1f, offset = Vec2(0f, -30f))
        } else {
            detachItem("bucket")
        }
    }

    private fun setBucketRight(value: Boolean) {
        bucketRight = value
        if (value) {
            detachItem("bucket")
            // Only the right-hand attach sets item slots; it uses layer 3 with a +30 y offset.
            setItemSlots("bucket", "bucket")
            attachItem(0, 3, "bucket", null, 0f, 1f, Vec2(0f, 30f))
        } else {
            detachItem("bucket")
        }
    }

    override fun onInit() {
        super.onInit()
        bucketActor = loadSkeleton("bucket", "empty", 1f) { bucketActor ->
            bucketActor.spineObject.defaultMix = 0.25f
            bucketActor.spineObject.setAnimation(0, "empty", false)
        }
        // Runs once the cow is ready; a WanderController is created and started if the cow has
        // none, and startFlags goes out with "cow_init_milk".
        cowActor.addOnLoad { _ ->
            var wander = cowActor.script as WanderController?
            if (wander == null) {
                wander = WanderController(cowActor)
                cowActor.runScript(wander)
            }
            // With flag 2 set, or before the cow script is ready, the cow is held idle at
            // waypoint 2. This matches onStart choosing waypoint 25 in the same case.
            if (hasFlag(2) || !isCowReady) {
                wander.runIdleAt(2)
            }
            eventBus.dispatch(EventBus.Event("cow_init_milk", this, startFlags))
        }
    }

    override fun getRotationAnimation(walkAnim: String, forward: Boolean): String? {
        return when (walkAnim) {
            // The end animations get "rotation/0" only when going forward and no rotation
            // otherwise; all other walks defer to the base class.
            milkAnimations[4], milkAnimations[5] -> if (forward) "rotation/0" else null
            else -> super.getRotationAnimation(walkAnim, forward)
        }
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        val startAnimations = listOf(milkAnimations[0], milkAnimations[1])
        return when {
            // No delay when entering either start animation, so milking begins without a pause.
            startAnimations.contains(next) -> 0f
            else -> super.getTransitionDelay(cur, next)
        }
    }

    private inner class WaitCow : Action() {
        override val name: String
            get() = "waitCow"

        override fun start() {}

        override fun update(dt: Float) {
            val cowScript = cowScript
            val loaded = cowActor.spineObject.isLoaded
            // Waits until the cow's current state is a StandAction before going on. Until then
            // this action never finishes by itself.
            if (loaded && cowScript != null && cowScript.stateClass == StandAction::class) {
                runAction(ReturnAction())
            }
        }
    }

    private inner class TurnToCow : Action() {
        override val name: String
            get() = "turnToCow"

        override fun start() {
            val cow = cowActor
            // Only turns when the facings differ. The ReturnAction comes from the owner's idle
            // callback once the flip animation ends.
            if (cow.direction != direction) {
                setDirection(direction.normalize())
                flipAnimation(true, "walk/0") { turnAndWalk() }
            } else {
                runAction(ReturnAction())
            }
        }

        private fun turnAndWalk() {
            updateDirectionStatic()
            landscapeOwner.onIdle { finishTurn() }
        }

        private fun finishTurn() {
            runAction(ReturnAction())
        }
    }

    /**
     * actionType selects the animation in milkAnimations; start plays it once on track 0 and hooks
     * spine events for the bucket or sound.
     */
    inner class MilkAction(private val actionType: Int) : Action() {
        override val name: String
            get() = "action"

        override fun start() {

            val grandma = this@GrandmaMilkCow
            val trackEntry = grandma.playAnimation(0, milkAnimations[actionType], false)
            when (actionType) {
                0, 1 -> {
                    setBucketLeft(false)
                    // Start variants take the bucket off the left; the "on" event moves it to the
                    // right hand.
                    trackEntry?.listener = { _, _, _, eventName ->
                        if (eventName == "on") {
                            grandma.setBucketRight(true)
                        }
                    }
                }

                2, 3 -> {
                    trackEntry?.listener = { _, index, _, eventName ->
                        if (index == 5 && eventName == "milk") {
                            // nextInt(3) + 1 picks one of milking_1 to milking_3, played on the
                            // "milk" event at index 5.
                            applySoundPosition(playVillageSoundOnce("milking_${seededRandom.nextInt(3) + 1}.ogg"))
                        }
                    }
                }
                4, 5 -> {
                    trackEntry?.listener = { _, _, _, eventName ->
                        if (eventName == "off") {
                            // The "off" event takes the right-hand bucket away; applyFillState
                            // puts it back on the left as "full" for the end types.
                            grandma.setBucketRight(false)
                        }
                    }
                }
            }
        }

        /**
         * Loop types (2, 3) change nothing here. End types put the full bucket on the left. Start
         * types play "filling" with timeScale = trackDuration / 10, so it spans about 10 time
         * units; a 2-unit track gets timeScale 0.2.
         */
        private fun applyFillState(action: MilkAction, grandma: GrandmaMilkCow) {
            when {
                action.actionType >= 4 -> {
                    grandma.setDirection(grandma.direction.normalize())
                    grandma.updateDirectionStatic()
                    grandma.setBucketLeft(true)
                    grandma.bucketSpine.setAnimation(0, "full", false)
                }
                action.actionType <= 1 -> {
                    val trackEntry = grandma.bucketSpine.setAnimation(0, "filling", false)
                    trackEntry.timeScale = trackEntry.trackDuration / 10f
                }
            }
        }

        override fun update(dt: Float) {
            if (actionType == 2 || actionType == 3) milkAmount += dt
            scheduleAt(0, dt) { applyFillState(this, this@GrandmaMilkCow) }

            if (actionType < 2) {
                // With the cow facing direction 2 she aims 60 to the cow's left, otherwise 60 to
                // its right.
                val xOffset = if (cowActor.direction == 2) -60f else +60f
                val currentX = rootActor.worldX
                val cowX = cowActor.worldX + xOffset
                // eases towards the spot beside the cow
                rootActor.worldX = cowX + (currentX - cowX) * exp(-dt * 1f)
            }
        }
    }

    fun handleEvent(event: EventBus.Event) {
        // Only "rain" is acted on; other event names are ignored.
        when(event.name) {
            "rain" -> {
                rainStarted = true
            }
        }
    }

    /**
     * Called whenever another action is needed. While it is dry and milkAmount is 10f or less, one
     * more loop is queued (always variant 3 in instant mode). Otherwise the finish sequence is
     * queued once, with HomeInState added through addAction instead of addCmd.
     */
    override fun chooseNextAction() {
        when {

            !rainStarted && milkAmount <= 10f -> when {
                milkMode == "instant_milk" -> addCmd(MilkAction(3))
                else -> {
                    addCmd(MilkAction(startIndex + 2))
                }
            }
            else -> {
                eventBus.dispatch(EventBus.Event("cow_finish_milk", this))
                addCmd(MilkAction(startIndex + 4))
                addCmd(RouteAction(HomeDoor.DOOR_NODE))
                addCmd(IdleAction())
                addAction(HomeInState())
                addCmd(EndAction())
            }
        }
    }

    override fun onDispose() {
        super.onDispose()
        // The bucket item is detached before its skeleton is disposed.
        setBucketLeft(false)
        bucketActor.dispose()
        eventBus.unsubscribe(this)
    }

    override fun onStart() {
        addCmd(SkinAction())
        when {
            // Flag 1 places her straight at the milking waypoint, 60 to its left, without walking
            // from the house.
            hasFlag(1) -> {
                milkPosition = 42
                when {
                    milkMode == "instant_milk" -> milkPosition = 18
                }
                targetOffset.y = 0f
                spawn(milkTarget, -60f, 0f)
            }
            else -> {
                if (!hasFlag(2) && isCowReady) {
                    // midpoint between waypoints 15 and 11
                    val midX = (waypointsSet.getWaypoint(15).position.x+waypointsSet.getWaypoint(11).position.x)/2
                    // A cow left of the midpoint gives waypoint 37 (offset x 100), and otherwise
                    // 42 (offset x 50).
                    milkPosition = if (cowActor.worldX < midX) 37 else 42
                    targetOffset.y = 0f
                } else {
                    milkPosition = 25
                    targetOffset.y = 10f
                }
                // She comes out of the house through spawn 1 for waypoint 37 and through spawn 2
                // for any other spot.
                addHomeOutSpawn(if (milkTarget == 37) 1 else 2)
                // Only the x part of the offset is used for the route, so the y set above stays in
                // milkOffset.
                addCmd(RouteAction(milkPosition, Vec2(targetOffset.x, 0f), true))
                addCmd(StopMoveCommand())
            }
        }

        when {
            milkMode == "instant_milk" -> {
                addCmd(WaitCow())
                addCmd(TurnToCow())
                addCmd(MilkAction(3))
                // Instant mode skips the start animation, so the bucket goes straight to the right
                // hand.
                setBucketLeft(false)
                setBucketRight(true)
            }
            else -> {
                addCmd(WaitCow())
                addCmd(TurnToCow())
                addCmd(MilkAction(startIndex))
                // Normal mode starts with the bucket on the left; the start animation's "on" event
                // moves it.
                setBucketLeft(true)
            }
        }
        // The commands above are queued before the base start runs, and the rain subscription is
        // made last.
        super.onStart()
        eventBus.subscribe("rain", this)
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        // She keeps in front of the cow while she milks it, not on her way home after it
        if (stateClass != MilkAction::class) return
        val cow = cowActor
        val grandmaActor = rootActor
        val cowZ = cow.worldZ-1f
        if (grandmaActor.worldZ > cowZ) {
            // dt comes in milliseconds; it is changed to seconds and capped at 0.05 so a long
            // frame cannot snap her across.
            val dt = (dt / 1000f).coerceAtMost(0.05f)
            velocity.z = 0f
            // She only moves forward toward cow.z - 1 and is never pushed back; at dt 0.05,
            // exp(-0.5) leaves about 61% of the gap.
            grandmaActor.worldZ = cowZ+(grandmaActor.worldZ-cowZ) * exp(-10f * dt)
        }
    }

    override fun onEvent(e: Any) {
        handleEvent(e as EventBus.Event)
    }
    override fun getAnimationSpeed(track: Int, name: String): Float {
        return when {
            // Milk animations play at 1 / baseSpeedMultiplier, so a multiplier of 2 plays them at
            // half speed.
            name in milkAnimations -> {
                val speedMultiplier = baseSpeedMultiplier
                1 / speedMultiplier
            }
            else -> super.getAnimationSpeed(track, name)
        }
    }

    /**
     * A new Partner is built on each read; cowActor goes through it every time.
     */
    override val partner: Partner
        get() = Partner(lifePart.cowActor)

    private fun WaypointGraph.getWaypoint(id: Int): WaypointGraph.Node = getNode(id)

    private fun ActorHandle.addOnLoad(block: (ActorHandle) -> Unit) = whenReady(block)

    companion object
}
