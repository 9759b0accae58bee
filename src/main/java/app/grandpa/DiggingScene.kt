package app.grandpa

import character.CharacterActor
import action.Action
import action.EndAction
import action.IdleAction
import action.MoveAction
import action.ReturnAction
import action.RouteAction
import action.SetModeAction
import action.StopMoveCommand
import action.WaitAction
import events.EventBus
import mood.Mood
import geom.Vec2
import nav.Direction
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import actors.ActorHandle
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Runs the character's digging routine. setup picks a waypoint and queues the walk-in.
 * onQueueEmpty then refills the action queue in batches until rain or time ends the scene. The
 * inner actions share the anchor, lineStart and item flags held here.
 */
class DiggingScene(
    controller: GrandpaDirector,
    actor: ActorHandle,
    private val mood: Mood,
    flags: Int = 0
) : GrandpaScene("grandpa_digging", controller, actor, flags), EventBus.EventListener {
    /**
     * Secondary skeleton created in onEnter; it stays null before that, so every use goes through
     * a safe call.
     */
    private var addActor: ActorHandle? = null
    /**
     * Set only by onRain; both onQueueEmpty and DigRepeat check it to cut the routine short.
     */
    private var raining = false
    /**
     * Turned on by DigDeep when its track callback fires; from then on doTick lowers the secondary
     * skeleton's alpha every tick.
     */
    private var fading = false
    /**
     * Waypoint chosen in setup, either 36 or 20; every finishing sequence moves back to it before
     * routing to waypoint 2.
     */
    private var variant: Int = 0

    private var anchor = Vec2(0f, 0f)
    private var lineStart = Vec2(0f, 0f)

    /**
     * Fixed for the scene's lifetime. Mode 0 digs line after line until an exit condition; mode 1
     * digs one short line, then one DigDeep, then leaves.
     */
    private val mode = seededRandom.nextInt(2)

    /**
     * Indices into this array are used by PlayAnimation, DigDeep and the speed, delay and rotation
     * overrides, so reordering it changes which clip each of them plays.
     */
    private val animNames = arrayOf(
        "diging/dig",
        "diging/dig_start2",
        "diging/dig_treasure",
        "diging/dig_finish2",
        "diging/rotation",
        "diging/dig_sweat",
        "diging/dig_hole",
        "diging/throw_out_oil",
        "diging/throw_out_shovel",
        "diging/throw_out_treasure",
        "diging/climb_out",
        "diging/climb_out_shovel",
        "diging/climb_out_treasure",
        "diging/hole_shovel",
        "diging/hole_treasure",
        "mini_scene/scratch_head",
        "mini_scene/forgot_something"
    )

    /**
     * These three flags make the setters below do nothing when called with the current value, so
     * an item is attached or detached at most once per change.
     */
    private var shovelVisible = false
    private var shovelOn = false
    private var chestOn = false

    private val secondaryAnims = arrayOf("dig_hole", "idle", "oil_jet")

    private val inverseScale = 1f / scale

    /**
     * Queues a detour that leaves home, routes out, plays animNames[16] and comes back home with a
     * 1000 wait. For waypoint 20 the route goes through 3; for anything else it goes through 34.
     */
    private fun queueEntrance(waypoint: Int) {
        addAction(HomeOutState())
        if (mood.needsStretch() && !isCarryingItem()) {
            addAction(StretchAction())
        }
        if (waypoint == 20) {
            addAction(RouteAction(3))
        } else {
            addAction(RouteAction(34))
        }
        addAction(StopMoveCommand())
        addAction(PlayAnimation(16))
        addAction(RouteAction(2))
        addAction(IdleAction())
        addAction(HomeInState())
        addAction(WaitAction(1000))
    }

    /**
     * A null entry is ignored. Every event on the entry is forwarded, and onSoundEvent does the
     * filtering by track and name.
     */
    private fun listenToTrack(entry: SpineTrackEntry?) {
        entry?.setListener { state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, eventName: String ->
            onSoundEvent(this, state, trackIndex, entry, eventName)
        }
    }

    private fun addSpineObject(): SpineObject? {
        return addActor?.getSpineObject()
    }

    /**
     * Attaches to hand slot 1, where setShovelVisible uses slot 0. Both remove the item by the
     * same "shovel" name.
     */
    private fun setShovelOn(value: Boolean) {
        if (value == shovelOn) return
        shovelOn = value
        if (value) {
            val shovelTailVector = Vec2(-65f, 55f).div(-130f)
            attachItemToHand(1, 0, "shovel", null, 0f, 1f, shovelTailVector, Vec2(0f), 0f, 130f)
        } else {
            detachItem("shovel")
        }
    }

    private fun setShovelVisible(value: Boolean) {
        if (value == shovelVisible) return
        shovelVisible = value
        if (value) {
            val shovelTailVector = Vec2(-65f, 55f).div(-130f)
            attachItemToHand(0, 0, "shovel", null, 0f, 1f, shovelTailVector, Vec2(0f), 0f, 130f)
        } else {
            detachItem("shovel")
        }
    }

    /**
     * The chest is attached to slot 0 with kind 2 and a (0, 10) offset; false detaches it by name.
     */
    private fun setChestOn(value: Boolean) {
        if (value == chestOn) return
        chestOn = value
        if (value) {
            attachItemToHand(0, 2, "chest", null, 0f, 1f, Vec2(0f, 10f))
        } else {
            detachItem("chest")
        }
    }

    /**
     * The chest and shovel skeletons are loaded here, before any action can call attachItemToHand
     * for them.
     */
    override fun onEnter() {
        super.onEnter()
        loadSkeleton("chest", "animation", 1f)
        loadSkeleton("shovel", "animation", 1f)
        val diggingAdd = loadSkeleton("diging_add", secondaryAnims[2], actor.scale)
        diggingAdd.setLayer(1)
        addActor = diggingAdd
    }

    override fun onQueueEmpty() {
        val anim = trackNames
        // True only when track 0 is currently playing the dig loop. On the first refill it is
        // false, so mode 0 first shows the spade and plays the start clip.
        val animIsDig = anim[0] in setOf(animNames[0])
        // This check runs before the mode switch, so rain or elapsedTime above 180 always queues
        // the finish-and-go-home sequence, which ends with EndAction.
        if (raining || elapsedTime > 180f) {
            addAction(PlayAnimation(3))
            addAction(ShowSpade(true))
            addAction(MoveAction(variant, MoveAction.MoveType.MOVE))
            addAction(RouteAction(2))
            addAction(IdleAction())
            addAction(HomeInState())
            addAction(EndAction())
            return
        }

        when (mode) {
            0 -> {
                if (animIsDig) {
                    // About one refill in five finds treasure once the character is already
                    // digging.
                    val treasureFound = seededRandom.nextInt(5) == 0
                    if (treasureFound) {
                        addAction(Treasure())
                        addAction(MoveAction(variant, MoveAction.MoveType.MOVE))
                        addAction(RouteAction(2))
                        addAction(IdleAction())
                        addAction(HomeInState())
                        addAction(EndAction())
                    } else {
                        // Chance of a sweat break. For example, energy 0.75 gives sqrt(0.25) =
                        // 0.5, and energy 1 gives 0.
                        val p = sqrt(1f - mood.getEnergy())
                        val sweat = seededRandom.nextFloat() < p
                        // Distance along x from where the current line began. At worldX 300 with a
                        // line start of 150, dx is 150, which is above 125, so the character turns
                        // with TurnState(1) and starts a new line.
                        val dx = actor.worldX - lineStart.values()[0]
                        when {
                            dx > 0f && abs(dx) > 125f -> {
                                if (sweat) addAction(PlayAnimation(5))
                                addAction(TurnState(1))
                                addAction(BeginLine())
                                addAction(DigRepeat(10))
                            }
                            dx < 0f && abs(dx) > 125f -> {
                                if (sweat) addAction(PlayAnimation(5))
                                addAction(TurnState(2))
                                addAction(BeginLine())
                                addAction(DigRepeat(10))
                            }
                            // Within 125 the line goes on. A sweat break splits the 140 run into
                            // 75 and 65 around the sweat clip.
                            sweat -> {
                                addAction(DigRepeat(75))
                                addAction(PlayAnimation(5))
                                addAction(DigRepeat(65))
                            }
                            else -> {
                                addAction(DigRepeat(140))
                            }
                        }
                    }
                } else {
                    addAction(ShowSpade(false))
                    addAction(PlayAnimation(1))
                    addAction(BeginLine())
                    addAction(DigRepeat(10))
                }
            }
            1 -> {
                addAction(ShowSpade(false))
                addAction(PlayAnimation(1))
                addAction(BeginLine())
                addAction(DigRepeat(10))
                // Picks one of four DigDeep outcomes, 0 to 3, each with its own completion
                // handler.
                val depth = seededRandom.nextInt(4)
                addAction(DigDeep(depth))
                addAction(MoveAction(variant, MoveAction.MoveType.MOVE))
                addAction(RouteAction(2))
                addAction(IdleAction())
                addAction(HomeInState())
                addAction(EndAction())
            }
        }
    }

    /**
     * Both items are detached whatever the flags say, and the rain subscription from setup is
     * dropped.
     */
    override fun doFinish() {
        addActor?.dispose()
        detachItem("chest")
        detachItem("shovel")
        eventBus.unsubscribe(this)
        super.doFinish()
    }

    /**
     * Only backward rotation gets a clip: the dig and sweat clips use animNames[4], and other
     * scene clips use "rotation/0". Forward rotation returns null.
     */
    override fun getRotationAnimation(walkAnim: String, backward: Boolean): String? {
        return when {
            walkAnim == animNames[0] -> if (backward) animNames[4] else null
            walkAnim == animNames[5] -> if (backward) animNames[4] else null
            walkAnim in animNames -> if (backward) "rotation/0" else null
            else -> super.getRotationAnimation(walkAnim, backward)
        }
    }

    override fun blendParam(name: String, progress: Float): Float {
        // Throws if track 0 is empty, so this is only safe while an animation is playing.
        val entry = checkNotNull(spineObject.state.getCurrent(0))
        // Normalised loop time. For example, trackTime 2.7 over duration 1 gives 0.7, which falls
        // inside the window.
        val nt = (entry.trackTime / entry.trackDuration) % 1f

        if (name == animNames[0]) {
            // Moves only within this part of the dig loop
            return if (0.67391306f <= nt && nt <= 0.8152174f) 0.5f * walkFactor else 0f
        }

        return super.blendParam(name, progress)
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // Leaving the hole-shovel clip never waits, whatever comes next.
        if (cur == animNames[13]) return 0f
        val noDelay = listOf(
            animNames[1],
            animNames[3],
            animNames[8],
            animNames[9]
        )
        return if (next in noDelay) 0f else super.getTransitionDelay(cur, next)
    }

    /**
     * The cast throws if anything other than an EventBus.Event arrives.
     */
    override fun onEvent(o: Any?) {
        onRain(o as EventBus.Event)
    }

    /**
     * Events with other names are ignored. After the flag is set, the running DigRepeat returns on
     * its next update, and the following refill queues the finish sequence.
     */
    fun onRain(event: EventBus.Event) {
        if (event.getName() != "rain") return
        raining = true
        addAction(SetModeAction("run"))
    }

    /**
     * Both scene branches return the reciprocal of scale; anything outside animNames uses the base
     * speed.
     */
    override fun getAnimationSpeed(track: Int, name: String): Float {
        return if (name == animNames[6] || name == animNames[7]) {
            1 / scale
        } else if (name in animNames) {
            inverseScale
        } else {
            super.getAnimationSpeed(track, name)
        }
    }

    override fun setup() {
        var offset = Vec2(0f)
        // Picked with List.random, not seededRandom.
        variant = listOf(36, 20).random()
        if (variant == 20) {
            // offset is 0.99 of the step from node 3 to node 20, so the anchor lands 1% of the way
            // from node 3 toward node 20. With node 3 at x 0 and node 20 at x 100, offset is 99
            // and the anchor is 1.
            offset = waypointsSet.getNode(variant).position().minus(waypointsSet.getNode(3).position()).times(0.99f)
            anchor = waypointsSet.getNode(variant).position().subtract(offset)
        } else {
            anchor = waypointsSet.getNode(variant).position()
        }
        addAction(SkelManSkin())
        addAction(DefaultSkin())

        // When flag 1 is already set, the walk-in is skipped and the character is placed on the
        // anchor directly.
        if (hasFlag(1)) {
            spawnAt(anchor)
            if (variant == 20) direction = 2
        } else {
            // One scene in five starts with the queueEntrance detour before the normal walk-in.
            if (seededRandom.nextInt(5) == 0) {
                queueEntrance(variant)
            }
            addAction(ShowSpade(true))
            addHomeOutSpawn()
            if (mood.needsStretch() && !isCarryingItem()) {
                addAction(StretchAction())
            }
            if (variant == 20) {
                addAction(RouteAction(3))
                // The anchor is the waypoint minus the offset, so the walk-in goes there too.
                addAction(MoveAction(variant, MoveAction.MoveType.MOVE_OFFSET).apply {
                    setOffset(offset.times(-1f))
                })
            } else {
                addAction(RouteAction(variant))
            }
            addAction(StopMoveCommand())
        }

        super.setup()
        // Subscribed after super.setup; doFinish unsubscribes.
        eventBus.subscribe("rain", this)
    }

    override fun doTick(ms: Long) {
        super.doTick(ms)
        val spine = addSpineObject()
        if (fading && spine != null) {
            // Alpha falls by 1/9 per second of ticks, so a fully opaque skeleton fades out over
            // nine seconds. Nothing clamps it at zero.
            spine.alpha = spine.alpha - ms / 1_000f / 9f
        }
    }

    /**
     * Completes at once: it switches the shovel and returns in enter.
     */
    inner class ShowSpade(private val shown: Boolean) : Action() {
        override val name = "showSpade($shown)"
        override fun enter() {
            setShovelVisible(shown)
            setAction(ReturnAction())
        }
    }

    /**
     * Records where the current line starts; onQueueEmpty measures the 125 turn distance from this
     * point.
     */
    inner class BeginLine : Action() {
        override val name = "beginLine"
        override fun enter() {
            lineStart = worldPosition
            setAction(ReturnAction())
        }
    }

    /**
     * Plays animNames[index] once on track 0, without looping.
     */
    inner class PlayAnimation(private val index: Int) : Action() {
        override val name = "action($index)"
        override fun update(dt: Float) {
            updateTrack(0, dt)
        }

        override fun enter() {
            playAnimation(0, animNames[index], false)
        }
    }

    /**
     * index picks the completion handler registered in enter: 0 retreats, 1 finishes with oil, 2
     * climbs out with treasure, 3 climbs from the hole with the shovel.
     */
    inner class DigDeep(private val index: Int) : Action() {
        override val name = "digDeep"

        /**
         * Passed as the callback of updateTrack. It starts the fade and hands over the chest or
         * shovel, depending on index.
         */
        private fun onDigDeepDig() {
            fading = true
            when (index) {
                2 -> setChestOn(true)
                3 -> {
                    setShovelVisible(true)
                    setShovelOn(true)
                }
            }
        }

        private fun onDigDeepRetreat() {
            playAnimation(0, animNames[10], false)
            setShovelVisible(false)
        }

        private fun onDigDeepFinish() {
            playAnimation(0, animNames[7], false)
            playAnimation(0, animNames[15], false, true)
            addSpineObject()?.setAnimation(0, secondaryAnims[2], false)
            setShovelVisible(false)
        }

        private fun onDigDeepClimbOut() {
            listenToTrack(playAnimation(0, animNames[9], false))
            playAnimation(0, animNames[12], false, true)
            playAnimation(0, animNames[14], false, true)
            setShovelVisible(false)
        }

        private fun onDigDeepHoleClimb() {
            listenToTrack(playAnimation(0, animNames[8], false))
            playAnimation(0, animNames[11], false, true)
            listenToTrack(playAnimation(0, animNames[13], false, true))
        }

        /**
         * Keeps the secondary skeleton visible and glued to the character, 4 units higher in Y,
         * every frame.
         */
        override fun update(dt: Float) {
            addActor?.isVisible = true
            addActor?.worldX = actor.worldX
            addActor?.worldY = actor.worldY + 4f
            addActor?.worldZ = actor.worldZ

            updateTrack(0, dt) { onDigDeepDig() }
        }

        /**
         * The dig-hole clip on track 0 gets the sound listener. A zero default mix makes the
         * secondary skeleton cut straight to its dig_hole clip.
         */
        override fun enter() {
            val entry = playAnimation(0, animNames[6], false)
            listenToTrack(entry)
            addActor?.direction = actor.direction
            addSpineObject()?.defaultMix = 0f
            addSpineObject()?.setAnimation(0, secondaryAnims[0], false)
            when (index) {
                0 -> entry?.runOnComplete { onDigDeepRetreat() }
                1 -> entry?.runOnComplete { onDigDeepFinish() }
                2 -> entry?.runOnComplete { onDigDeepClimbOut() }
                3 -> entry?.runOnComplete { onDigDeepHoleClimb() }
            }
        }
    }

    /**
     * count is a distance in world x from the anchor, not a number of swings.
     */
    inner class DigRepeat(private val count: Int) : Action() {
        override val name = "digs($count)"

        override fun update(dt: Float) {
            // Pushes the character along its facing at the current animation speed. The tolerance
            // falls back to 6 when that speed is not positive.
            val dir = Direction.sign(direction)
            val speed = currentAnimationSpeed
            val tolerance = if (speed > 0f) angleTolerance else 6f
            applyForceXZ(Vec2(speed * dir, 0f), tolerance, dt)

            val deltaX = abs(actor.worldX - anchor.values()[0])
            // For example, with count 10 and an anchor at x 200, the action returns once the actor
            // reaches x 210 or x 190. Rain or elapsedTime above 180 also ends it.
            if (raining || elapsedTime > (60f * 3f) || deltaX >= count.toFloat()) {
                setAction(ReturnAction())
            }
        }

        override fun enter() {
            // Overwrites the anchor chosen in setup; from here on it marks where the current
            // repeat began.
            anchor = worldPosition
            val entry = playAnimation(0, animNames[0], true)
            listenToTrack(entry)
        }
    }

    /**
     * Plays the treasure clip; the chest is attached through updateTrack's callback.
     */
    inner class Treasure : Action() {
        override val name = "treasure"

        private fun onTreasureDug() {
            setChestOn(true)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt) { onTreasureDug() }
        }

        override fun enter() {
            playAnimation(0, animNames[2], false)
        }
    }

    companion object Companion {
        /**
         * Only events on track 5 whose names start with "snd_" play a sound. The prefix is removed
         * and ".ogg" appended, so "snd_dig" plays "dig.ogg".
         */
        private fun onSoundEvent(scene: DiggingScene, state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, eventName: String) {
            if (trackIndex != 5) return
            if (eventName.startsWith("snd_")) {
                val trim = eventName.substring(4)
                scene.playVillageSound("$trim.ogg")
            }
        }
    }

    init {
        // Runs at construction, before setup or any action.
        setFlipSuppressed(true)
    }
}
