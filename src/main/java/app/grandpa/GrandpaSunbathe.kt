/*
 * Runs a sunbathing scene. setup picks one of three spots, walks the actor there or places it, and
 * queues the start clip. Each empty queue then plays idle clips on the back or the stomach. After
 * rain or 120 seconds, the actor rolls back if needed, plays the end clip and routes home. Posture
 * is read from the clip now on track 0, so playing the two rotation clips is what switches it
 * between back and stomach.
 */
package app.grandpa

import action.EndAction
import action.IdleAction
import action.MoveAction
import action.PlayAnimationAction
import action.RouteAction
import actors.ActorHandle
import events.EventBus
import geom.Vec2
import util.WeightedPicker

@Suppress("unused", "WeakerAccess")
class GrandpaSunbathe(controller: GrandpaDirector, actor: ActorHandle, flags: Int = 0)
    : GrandpaScene("grandpa_sunbathe", controller, actor, flags), EventBus.Listener<EventBus.Event> {

    private var rained = false
    /**
     * Index 4 is the stomach idle, 5 the roll onto the stomach and 6 the roll back.
     */
    private val anims = arrayOf("sunbathe/start", "sunbathe/end", "sunbathe/idle",
                            "sunbathe/idle2", "sunbathe/idle_stomach",
                            "sunbathe/rotation", "sunbathe/rotation2")

    /**
     * Evaluated once at construction, e.g. scale 1.5 gives 0.5.
     */
    private val slowFactor = 0.75f / scale

    override fun onEvent(event: EventBus.Event) {
        if (event.name == "rain")
            rained = true
    }

    override fun getRotationAnimation(walkAnim: String, flipX: Boolean): String? {
        // Leaving the end clip only turns when flipped. A null result means no rotation clip is
        // played.
        return if (walkAnim == anims[1]) {
            if (flipX)
                "rotation/0"
            else
                null
        } else
            super.getRotationAnimation(walkAnim, flipX)
    }

    override fun shouldTrackHead(baseAnim: String): Boolean {
        // Head tracking is off for the stomach idle and both roll clips; otherwise the base class
        // decides.
        return baseAnim !in listOf(anims[4], anims[5], anims[6]) &&
                super.shouldTrackHead(baseAnim)
    }

    override fun onQueueEmpty() {
        // The roll onto the stomach counts as being on the stomach, so the next pick uses the
        // stomach weights.
        val onStomach = trackNames[0] in listOf(anims[4], anims[5])
        if (rained || elapsedTime > 120f) {
            if (onStomach)
                // Rolls back first so the end clip starts from the back.
                addAction(PlayAnimationAction(anims[6]))
            addAction(PlayAnimationAction(anims[1]))
            addAction(RouteAction(2))
            addAction(IdleAction())
            addAction(HomeInState())
            addAction(EndAction())
        } else if (onStomach) {
            // On the stomach, weights 3:1 give a 75% chance of staying and 25% of rolling back.
            val which = WeightedPicker(arrayOf(Pair(3f, 0),
                Pair(1f, 1))).pick()
            when (which) {
                0 -> {
                    addAction(PlayAnimationAction(anims[4]))
                }
                else -> addAction(PlayAnimationAction(anims[6]))
            }

        } else {
            // On the back, weights 2:2:1 give 40% idle, 40% idle2 and 20% rolling over.
            val which = WeightedPicker(arrayOf(Pair(2f, 0),
                    Pair(2f, 1), Pair(1f, 2))).pick()
            when (which) {
                0 -> {
                    addAction(PlayAnimationAction(anims[2]))
                }

                1 -> addAction(PlayAnimationAction(anims[3]))
                else -> addAction(PlayAnimationAction(anims[5]))
            }
        }
    }

    override fun onEnter() {
        super.onEnter()
        eventBus.subscribe(this)
    }

    override fun setup() {
        // lerp lies in [0.4, 0.6).
        val lerp = .4f + seededRandom.nextFloat() * .2f
        var onStomach = false
        lateinit var targetPos: Vec2
        // Three spots are equally likely. Here onStomach only selects waypoints 1 and 3 and the
        // facing; the posture clips are picked later from track 0.
        when (seededRandom.nextInt(3)) {
            0 -> {
                val node0 = waypointsSet.getNode(0).position
                val node2 = waypointsSet.getNode(2).position
                targetPos = node0.sub(node2).scale(lerp)
            }
            1 -> {
                onStomach = true
                val node1 = waypointsSet.getNode(1).position
                val node3 = waypointsSet.getNode(3).position
                targetPos = node1.sub(node3).scale(lerp)
            }
            else -> {
                // A fixed offset, e.g. lerp 0.5 gives (25, 100).
                targetPos = Vec2(lerp * 50f, 100f)
            }
        }

        addAction(SkelManSkin())
        addAction(NakedSkin())
        // If flag 1 is already set, the actor is placed at the spot straight away instead of
        // walking there. On the stomach branch it also faces direction 1.
        if (!hasFlag(1)) {
            addHomeOutSpawn()
            if (onStomach)
                // The stomach spot is reached via waypoint 3, then offset from waypoint 1.
                addAction(MoveAction(3, MoveAction.MoveType.MOVE))
            addAction(MoveAction(if (onStomach) 1 else 0,
                        MoveAction.MoveType.MOVE_OFFSET).apply {
                setOffset(targetPos.copy())
            })
        } else {
            spawn(if (onStomach) 1 else 0, targetPos.copy())
            if (onStomach)
                direction = 1
        }

        // The start clip is queued on both branches, after the walk or placement.
        addAction(PlayAnimationAction(anims[0]))
        super.setup()
        // The subscription is made after super.setup(), so rain only counts once the scene has
        // started.
        eventBus.subscribe("rain", this)
    }


    override fun getAnimationSpeed(track: Int, name: String): Float {
        if (name in anims)
            // Every clip in anims plays at slowFactor; other clips use the base rate.
            return slowFactor
        return super.getAnimationSpeed(track, name)
    }

    companion object
}
