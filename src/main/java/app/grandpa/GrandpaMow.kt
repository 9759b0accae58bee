/*
 * Runs a lawn-mowing scene as a queue of actions. setup queues the walk out to the mowing spot, or
 * places the actor there. Each time the queue runs dry, onQueueEmpty queues one of these: the next
 * strip, a turn at either end of the line, or the finish and walk home. MowAction pushes the actor
 * along X at the mow clip's speed until it has covered its cutoff, rain has arrived or 180 seconds
 * have passed. The rained flag and elapsedTime are read by both MowAction and onQueueEmpty, so
 * either one ends the mowing. startPos, written by BeginLineAction, anchors the line that the turn
 * checks measure from.
 */
package app.grandpa

import action.Action
import action.EndAction
import action.IdleAction
import action.MoveAction
import action.PlayAnimationAction
import action.ReturnAction
import action.RouteAction
import action.StopAction
import action.WaitAction
import actors.ActorHandle
import events.EventBus
import geom.Vec2
import mood.Mood
import nav.Direction.sign
import kotlin.math.abs
import kotlin.math.sqrt

@Suppress("unused", "WeakerAccess")
class GrandpaMow(controller: GrandpaDirector, actor: ActorHandle, private val mood: Mood, flags: Int = 0)
    : GrandpaScene("grandpa_mow", controller, actor, flags), EventBus.Listener<EventBus.Event> {

    /**
     * Clips are referred to by index below: 0 mow loop, 1 start, 2 finish, 3 rotation, 4 sweat, 5
     * forgot. Every name in this list plays at speed in getAnimationSpeed.
     */
    private val anims = arrayOf("mow/mow", "mow/mow_start2",
                            "mow/mow_finish2", "mow/rotation", "mow/mow_sweat",
                            "mini_scene/forgot_something")

    /**
     * Set by onEvent and never cleared, so once rain arrives the scene only heads home.
     */
    private var rained = false
    private var mowerShown = false
    /**
     * X at which the running MowAction began; that action's cutoff is measured from here.
     */
    private var mowStartPos = Vec2(0f, 0f)
    /**
     * Start of the current line, set by BeginLineAction; onQueueEmpty turns once the actor is more
     * than 125 units from it on X.
     */
    private var startPos = Vec2(0f, 0f)
    /**
     * Recomputed each tick by doTick, e.g. scale 2 gives 0.5.
     */
    private var speed = 1f

    init {
        setFlipSuppressed(true)
    }

    private fun setMowerShown(show: Boolean) {
        mowerShown = show
        if (show)
            // The grip offset is rotated by the same -162 degrees that is passed as the item's
            // rotation. Passing false detaches the mower by name instead.
            attachItemToHand(0, 0, "mower", null, 0f, -1f, Vec2(-7f, 90f).rotate(-162f), Vec2(0f), 0f, -162f)
        else
            detachItem("mower")
    }


    override fun onEnter() {
        super.onEnter()
        // Loads the skeleton that setMowerShown attaches by the name "mower".
        loadSkeleton("mower", "animation", 1f)
    }

    override fun getRotationAnimation(walkAnim: String, backward: Boolean): String? {
        return when (walkAnim) {
            // The mow and sweat clips turn with the mow rotation clip, and the finish and forgot
            // clips turn with rotation/0, only when backward; null means no rotation clip.
            anims[0], anims[4] -> if (backward) anims[3] else null
            anims[2], anims[5] -> if (backward) "rotation/0" else null
            else -> super.getRotationAnimation(walkAnim, backward)
        }
    }

    override fun onEvent(event: EventBus.Event) {
        if (event.name == "rain")
            rained = true
    }

    override fun blendParam(animation: String, progress: Float): Float {
        // checkNotNull throws if track 0 has no current entry.
        val entry = checkNotNull(spineObject.state.getCurrent(0))
        // This is the fraction of the current loop, e.g. trackTime 3.5 with duration 2 gives 1.75
        // % 1 = 0.75. A zero duration gives NaN, which fails the range test below and yields 0.
        val absoluteProgress = (entry.trackTime / entry.trackDuration) % 1f
        return when (animation) {
            anims[0] -> {
                // Walking is blended into the mow loop only in this window of its cycle (0.75
                // falls inside, so the result is walkFactor * 0.4).
                if (absoluteProgress in 0.59574467f..0.85106385f)
                    walkFactor * .4f
                else
                    0f
            }
            else -> super.blendParam(animation, progress)
        }
    }

    override fun getTransitionDelay(current: String, next: String): Float {
        return when (current) {
            // Leaving the finish clip always waits 0.1 whatever comes next. Otherwise, entering
            // the start clip has no delay.
            anims[2] -> .1f
            else -> when (next) {
                anims[1] -> 0f
                else -> super.getTransitionDelay(current, next)
            }
        }
    }

    override fun getTransitionPath(current: String, next: String): Array<String>? {
        return if (current == anims[2]) {
            // From the finish clip, diagonal walks pass through a rotation_walk clip; any other
            // target gets no path, and the base class is not consulted.
            when (next) {
                "walk/diagonal_walk_45" -> arrayOf("rotation_walk/0_to_45")
                "walk/diagonal_walk_from_45" -> arrayOf("rotation_walk/0_to_back45")
                else -> null
            }
        } else
            super.getTransitionPath(current, next)
    }


    inner class BeginLineAction : Action() {
        override val name = "beginLine"

        override fun enter() {
            // Fixes the line anchor and hands straight over to ReturnAction, so the action takes
            // no scene time.
            startPos = worldPosition
            setAction(ReturnAction())
        }
    }

    inner class MowAction(private val cutoff: Int) : Action() {
        override val name = "mows($cutoff)"

        override fun enter() {
            mowStartPos = worldPosition
            playAnimation(0, anims[0], true)
        }

        override fun update(dt: Float) {

            // sign gives the X direction of the push from the facing.
            val sign = sign(direction)

            val speed = currentAnimationSpeed
            // Base tolerance applies while the clip moves forward; otherwise a fixed 6 is used.
            val tolerance = if (speed > 0f)
                angleTolerance
            else
                6f
            val delta = Vec2(speed * sign, 0f)
            applyForceXZ(delta, tolerance, dt)
            // Only X counts and abs covers both directions, e.g. start X 200, now 60: offset 140 <
            // 150, so mowing goes on.
            val offset = abs(actor.worldX - mowStartPos.toArray()[0])
            // The 180-second limit matches onQueueEmpty's 60*3 check, so a strip stops when the
            // scene is due to wrap up.
            if (rained || elapsedTime > 180f || offset >= cutoff) {
                setAction(ReturnAction())
            }
        }
    }

    inner class ShowMowerAction(private val show: Boolean) : Action() {
        override val name = "showMower"

        override fun enter() {
            setMowerShown(show)
            setAction(ReturnAction())
        }
    }

    /**
     * Queues a walk out and back with the forgot clip in between. setup calls it before the mower
     * is shown and before the walk to the line.
     */
    private fun queueForgotSomething() {
        addAction(HomeOutState())
        if (mood.isActive() && !isCarryingItem())
            addAction(NakedSkin())
        addAction(StopAction())
        addAction(PlayAnimationAction(anims[5]))
        addAction(TurnState(1))
        addAction(IdleAction())
        addAction(HomeInState())
        addAction(WaitAction(1000))
    }

    override fun onQueueEmpty() {
        // True only while track 0 is on the mow loop. After any other clip the start sequence is
        // queued again.
        val isMowing = trackNames[0] in listOf(anims[0])
        if (rained || elapsedTime > 60f*3f) {
            // Wrap-up: the finish clip, the mower attached to the hand, a route to waypoint 2,
            // then home and end.
            addAction(PlayAnimationAction(anims[2]))
            addAction(ShowMowerAction(true))
            addAction(RouteAction(2))
            addAction(IdleAction())
            addAction(HomeInState())
            addAction(EndAction())
        } else {
            // With mood intensity 1 the chance is sqrt(0) = 0, so there is never a stumble; with
            // 0.75 it is sqrt(0.25) = 0.5. Intensity above 1 gives NaN, and the comparison is
            // false.
            val difficulty = 1f - mood.intensity()
            val stumble = seededRandom.nextFloat() < sqrt(difficulty)
            if (isMowing) {
                // E.g. line start X 100, actor at 260: offset 160 > 125, so the actor turns to 1,
                // re-anchors and mows 150 back. Within ±125 it keeps going, as one strip of 150 or
                // as 75 + sweat + 75.
                val offset = actor.worldX - startPos.toArray()[0]
                when {
                    offset > 0f && abs(offset) > 125f -> {
                        if (stumble)
                            addAction(PlayAnimationAction(anims[4]))
                        addAction(TurnState(1))
                        addAction(BeginLineAction())
                        addAction(MowAction(150))
                    }
                    offset < 0f && abs(offset) > 125f -> {
                        if (stumble)
                            addAction(PlayAnimationAction(anims[4]))
                        addAction(TurnState(2))
                        addAction(BeginLineAction())
                        addAction(MowAction(150))
                    }
                    else -> {
                        if (stumble) {
                            addAction(MowAction(75))
                            addAction(PlayAnimationAction(anims[4]))
                            addAction(MowAction(75))
                        } else
                            addAction(MowAction(150))
                    }
                }
            } else {
                // Starting a line: the hand-held mower is detached, the start clip plays and the
                // line is anchored before the first strip.
                addAction(ShowMowerAction(false))
                addAction(PlayAnimationAction(anims[1]))
                addAction(BeginLineAction())
                if (stumble) {
                    addAction(MowAction(75))
                    addAction(PlayAnimationAction(anims[4]))
                    addAction(MowAction(75))
                } else
                    addAction(MowAction(150))

            }
        }
    }

    override fun onInit() {
        super.onInit()
        // Subscribes to every event; setup adds a "rain" subscription as well.
        eventBus.subscribe(this)
        setMowerShown(false)
    }

    override fun setup() {
        // lerp lies in [0.4, 0.6), so the spot is 40–60% of the way along the difference of
        // waypoints 2 and 0.
        val lerp = .4f + seededRandom.nextFloat() * .2f
        val road = waypointsSet.getNode(0).position
        val door = waypointsSet.getNode(2).position
        val targetPos = door.sub(road).scale(lerp)

        addAction(SkelManSkin())
        addAction(DefaultSkin())
        if (!hasFlag(1)) {
            // One time in five, the forgot-something trip is queued before the walk to the line.
            if (seededRandom.nextInt(5) == 0)
                queueForgotSomething()
            addAction(ShowMowerAction(true))
            addHomeOutSpawn()
            if (mood.isActive() && !isCarryingItem()) {
                addAction(NakedSkin())
            }
            addAction(MoveAction(0,
                MoveAction.MoveType.MOVE_OFFSET).apply {
                setOffset(Vec2(targetPos.copy()))
            })
            addAction(TurnState(2))
        } else {
            // With flag 1 the actor is placed at the offset and faces direction 2 instead of
            // walking there.
            spawn(0, targetPos.copy())
            direction = 2
        }

        super.setup()
        eventBus.subscribe("rain", this)
    }

    override fun doTick(dt: Long) {
        speed = 1f / scale
        super.doTick(dt)
    }


    override fun getAnimationSpeed(track: Int, name: String): Float {
        // Every clip in anims plays at the per-tick speed; all other clips use the base rate.
        if (name in anims)
            return speed
        return super.getAnimationSpeed(track, name)
    }

    companion object
}
