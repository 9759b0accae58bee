/*
 * Runs a mushroom-picking scene. setup gets the actor to waypoint 36 with a basket in hand. Each
 * empty queue then may play one of two picking clips and either steps along a stretch of ground or
 * turns at one of its ends. pos holds waypoint 36 and is the anchor for that stretch. Rain
 * switches the actor to run mode and ends the scene at the next empty queue; otherwise it ends
 * after 120 seconds.
 */
package app.grandpa

import action.EndAction
import action.IdleAction
import action.MoveAction
import action.PlayAnimationAction
import action.RouteAction
import action.SetModeAction
import actors.ActorHandle
import events.EventBus
import geom.Vec2
import mood.Mood
import nav.Direction.opposite
import util.WeightedPicker
import kotlin.Pair as AnimationPair

@Suppress("unused", "WeakerAccess")
class GrandpaMushrooms(controller: GrandpaDirector, actor: ActorHandle,
                       private val mood: Mood, flags: Int = 0)
    : GrandpaScene("grandpa_mushrooms", controller, actor, flags), EventBus.Listener<EventBus.Event> {

    private var rained = false
    private val anims = arrayOf("pluck_the_mushroom/it_seemed",
            "pluck_the_mushroom/pluck_the_mushroom")
    private var pos = Vec2(0f, 0f)
    /**
     * Evaluated once when the object is built, not per tick.
     */
    private val speed = 1f / scale

    override fun onEvent(event: EventBus.Event) {
        if (event.name == "rain") {
            rained = true
            // Queues the switch to run mode, so the walk home is a run.
            addAction(SetModeAction("run"))
        }
    }

    override fun onEnter() {
        super.onEnter()
        loadSkeleton("basket", "animation", 1f)
    }


    override fun getRotationAnimation(walkAnim: String, backward: Boolean): String? {
        return if (walkAnim == anims[0] || walkAnim == anims[1])
            if (backward) "rotation/0" else null
        else
            super.getRotationAnimation(walkAnim, backward)
    }

    override fun onQueueEmpty() {
        if (rained || elapsedTime > 60f*2f) {
            addAction(RouteAction(2))
            addAction(IdleAction())
            addAction(HomeInState())
            addAction(EndAction())
            // Restores normal pace after the 0.6 used between picks.
            walkSpeed = 1f
        } else {
            // Three equal weights, about one third each; outcome 0 plays no clip and goes straight
            // to the step or turn.
            val which = WeightedPicker(arrayOf(AnimationPair(1f, 0),
                    AnimationPair(1f, 1), AnimationPair(1f, 2))).pick()
            when (which) {
                0 -> {

                }

                1 -> addAction(PlayAnimationAction(anims[0]))

                2 -> addAction(PlayAnimationAction(anims[1]))
            }

            // Positive when the actor is left of the anchor on X, e.g. anchor 1000, actor 250:
            // distance 750.
            val distance = pos.toArray()[0] - worldPosition.toArray()[0]
            val left = actor.direction == 1
            // Turning happens when facing direction 1 more than 700 units below the anchor, or
            // facing the other way past the anchor, so the actor paces between anchor X - 700 and
            // anchor X.
            val edgeFlag = (distance > 700f && left) ||
                    (distance < 0f && !left)


            if (edgeFlag) {
                val target = opposite(actor.direction)
                addAction(TurnState(target))
            } else {
                addAction(MoveAction(36, MoveAction.MoveType.MOVE_OFFSET).apply {
                    // -distance is the actor's X relative to pos, so the offset lies 50 units past
                    // the actor in the facing direction, e.g. actor 800, anchor 1000, facing 1:
                    // -200 - 50 = -250.
                    setOffset(Vec2(-distance + (if (left) -50 else 50), 0f))
                })
                walkSpeed = .6f
            }

        }
    }

    override fun onInit() {
        super.onInit()
        // The basket is detached when the scene attaches and reattached in setup.
        detachItem("basket")
        eventBus.subscribe(this)
    }

    override fun setup() {
        // The anchor must be set before onQueueEmpty first runs.
        pos = waypointsSet.getNode(36).position

        addAction(SkelManSkin())
        addAction(DefaultSkin())
        if (!hasFlag(1)) {
            addHomeOutSpawn()
            if (mood.isActive() && !isCarryingItem())
                addAction(NakedSkin())
            addAction(RouteAction(36))
        } else {
            // If flag 1 is already set, the actor is placed at waypoint 36 rather than routed
            // there.
            spawnAt(pos)
        }
        setFlipSuppressed(true)

        // The basket is attached on both branches, whether the actor was routed or placed.
        attachItemToHand(1, 1, "basket", null, 0f, 1f, Vec2(0f, -45f))

        super.setup()
        eventBus.subscribe("rain", this)
    }

    override fun getAnimationSpeed(track: Int, name: String): Float {
        if (name in anims)
            return speed
        return super.getAnimationSpeed(track, name)
    }

    companion object
}
