/*
 * Runs grandma's bench routine: she is either placed at once or comes out of home, then walks to
 * the seat offset next to her partner and plays bench clips while BenchAction entries drive the
 * queue. Each time the queue empties, onQueueEmpty either adds another idle or, after rain or once
 * elapsedTime passes 180, queues standing up and going home. Events subscribed in onActivate turn
 * her head, end the stay on rain and carry the interaction request and response handshake that can
 * start a paired scene with grandpa. onRemove unsubscribes and clears the sticky announcement sent
 * in onActivate.
 */
package app.grandma

import action.Action
import action.EndAction
import action.IdleAction
import action.MoveAction
import action.MoveAction.MoveType
import action.RouteAction
import action.SetModeAction
import actors.ActorHandle
import app.cat.actor.CatActorBase
import character.Character
import character.CharacterActor.HeadVariation
import character.CharacterActor.HomeInState
import character.HomeDoor
import character.SpineVillageActor
import character.SpineVillageActor.ApproachData
import platform.BuildFlags
import events.EventBus
import geom.Vec2
import app.dog.Dog as DogActor
import rs.core.p
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorScript
import app.scene.OrderedScene
import app.scene.PairedScene.StartMode
import scenes.SecondaryScene
import app.grandpa.GrandpaArtist
import app.grandpa.GrandpaDirector

class GrandmaBench(
    controller: GrandmaController,
    actor: ActorHandle,
    private val variant: Int,
    startFlags: Int = 0
) : GrandmaActor("grandma_bench", controller, actor, startFlags), EventBus.EventListener {

    /**
     * Set only by the "rain" event and never reset, so once it is true canSit stays false and the
     * next empty queue sends her home.
     */
    private var rained = false
    /**
     * Counts grandpa's accepted answers; BenchAction(2) stops sending requests once this reaches
     * 2.
     */
    private var interactionCount = 0
    /**
     * Clips are picked by index: BenchAction uses 0, 1 and 2, and the companion ranges name the
     * rest. getAnimationSpeed rescales every clip in this list.
     */
    private val animations = arrayOf(
        "bench/start",
        "bench/end",
        "bench/idle",
        "bench/wake_up_grandpa",
        "bench/wake_up_grandpa2",
        "bench/wake_up_grandpa3",
        "bench/wake_up_grandpa4",
        "monalisa/start",
        "monalisa/idle",
        "monalisa/reaction",
        "bench/sleep_start",
        "bench/sleep_idle",
        "bench/sleep_finish",
        "bench/pet_dog"
    )

    /**
     * Gravity is turned off for the bench stay, and grandpa is added to her targets.
     */
    init {
        setGrounded(false)
        targets.add(partner.mainActor)
    }

    /**
     * Reacts only while track 0 plays bench/start or bench/idle, so a bark or road warning during
     * walking or standing up leaves her head alone.
     */
    private fun checkBenchTarget(target: Actor) {
        val seatedAnimations = arrayOf(animations[0], animations[2])
        if (listOf(*seatedAnimations).contains(trackNames[0])) {
            setHeadVariation(HeadVariation.TARGET, target, 8000)
        }
    }

    /**
     * True only for variant 0, before any rain and while no paired scene runs; it decides the
     * answer to dogs and cats and gates isReadyForInteraction.
     */
    private fun canSit(): Boolean {
        return variant == 0 && !rained && pairedScene == null
    }

    fun handleEvent(event: EventBus.Event) {
        if (BuildFlags.debug && isDebugEnabled) {
            p("===" + actor.name + ".onEvent(" + event.name + ")")
        }
        val s = event.name
        when (s) {
            "appear" -> {
                // A missing payload throws IllegalStateException, here and in the other branches.
                val e = event.data<ActorScript>() ?: error("Required value was null.")
                if (e.actor.name == "tractor") {
                    setHeadVariation(HeadVariation.TARGET, e.actor)
                }
            }
            "disappear" -> {
                val e = event.data<ActorScript>() ?: error("Required value was null.")
                // Her head goes back to random only if the leaving tractor is the one she is
                // looking at, so any other head target is kept.
                if (e.actor.name == "tractor" && headTarget == e.actor) {
                    setHeadVariation(HeadVariation.RANDOM)
                }
            }
            "rain" -> {
                // Queued idle entries (index 2) are dropped and run mode is set; the next empty
                // queue then takes the home path.
                rained = true
                removeCmd { it is BenchAction && it.index == 2 }
                addAction(SetModeAction("run"))
            }
            "beware_road", "dog_bark" -> {
                val e = event.data<ActorScript>()
                checkBenchTarget(e?.actor ?: error("Required value was null."))
            }
            "interaction_response" -> {
                val sender = event.data<SpineVillageActor>() ?: error("Required value was null.")
                // Only an answer of 1 from grandpa counts, and it picks one of two scene types
                // with equal odds, both started with StartMode.BOTH.
                if (sender.actor == partner.mainActor && event.value == 1) {
                    interactionCount++
                    if (random.nextInt(2) == 0) {
                        pairedScene = SecondaryScene(sender, this, StartMode.BOTH)
                    } else {
                        pairedScene = OrderedScene(sender, this, StartMode.BOTH)
                    }
                }
            }
            "interaction_request" -> {
                val e = event.data<ActorScript>() ?: error("Required value was null.")
                val script = e.actor.script ?: error("Required value was null.")
                // The main actor is answered with 1 only while its script is a GrandpaDirector running
                // GrandpaArtist. A dog visiting grandma or a cat is answered with 1 or 0 from canSit.
                if (e.actor == partner.mainActor && script is GrandpaDirector && script.currentScript is GrandpaArtist) {
                    eventBus.dispatch(EventBus.Event("interaction_response", this, 1))
                } else if (e is DogActor && e.visitedHuman === Character.GRANDMA) {
                    eventBus.dispatch(EventBus.Event("interaction_response", this, if (canSit()) 1 else 0))
                } else if (e is CatActorBase) {
                    eventBus.dispatch(EventBus.Event("interaction_response", this, if (canSit()) 1 else 0))
                }
            }
        }
    }

    /**
     * The sit-down and stand-up clips rotate with rotation/0 only when z is true and otherwise not
     * at all; other clips use the inherited rule.
     */
    override fun getRotationAnimation(walkAnim: String, z: Boolean): String? {
        if (walkAnim == animations[0] || walkAnim == animations[1]) {
            if (z) {
                return "rotation/0"
            }
            return null
        }
        return super.getRotationAnimation(walkAnim, z)
    }

    /**
     * Called for the ApproachData added in onActivate; grandpa coming within that radius turns her
     * head if she is seated.
     */
    override fun onApproach(data: ApproachData) {
        val other = data.actor ?: error("Required value was null.")
        if (other.name == "grandpa") {
            checkBenchTarget(other)
        }
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        if (cur == animations[1]) {
            return 0.25f
        }
        return super.getTransitionDelay(cur, next)
    }

    /**
     * A running paired scene is finished and cleared first. Example: with no rain and elapsedTime
     * 120, variant 0 gets one more idle and any other variant gets nothing; at 181 or after rain
     * she stands up, routes to the door, idles, goes home and ends.
     */
    override fun onQueueEmpty() {
        val scene = pairedScene
        scene?.finish()
        pairedScene = null
        if (!rained && !(elapsedTime > 180.0f)) {
            if (variant == 0) {
                addAction(BenchAction(2))
            }
        } else {
            addAction(BenchAction(1))
            addAction(RouteAction(HomeDoor.DOOR_NODE))
            addAction(IdleAction())
            addAction(HomeInState())
            addAction(EndAction())
        }
    }

    /**
     * One unsubscribe call covers every event name subscribed in onActivate.
     */
    override fun onRemove() {
        super.onRemove()
        eventBus.unsubscribe(this)
        eventBus.clearSticky("grandma_bench")
    }

    /**
     * Queue order matters: skin first, then either direct placement or home-out plus the move,
     * then the sit-down clip. The sticky announcement goes out last, after all subscriptions.
     */
    override fun onActivate() {
        setDirection(1)
        updateDirectionStatic()
        addAction(SkinAction())
        // x is the seat offset from lifePart for her actor, y is fixed at 65.
        val d = Vec2(partner.offsetOf(actor), 65.0f)
        // If flag 1 is already set, she is placed at the bench offset directly; otherwise she
        // spawns from home and walks to it.
        if (hasFlag(1)) {
            setPositionFromOffset(34, d)
        } else {
            addHomeOutSpawn(2)
            val move = MoveAction(34, MoveType.MOVE_OFFSET_EXACT)
            move.setOffset(d)
            addAction(move)
        }
        addAction(BenchAction(0))
        eventBus.subscribe("rain", this)
        eventBus.subscribe("appear", this)
        eventBus.subscribe("disappear", this)
        eventBus.subscribe("dog_bark", this)
        eventBus.subscribe("beware_road", this)
        eventBus.subscribe("interaction_request", this)
        eventBus.subscribe("interaction_response", this)
        addApproach(ApproachData("grandpa", radius = 100.0f))
        eventBus.dispatch(EventBus.Event("grandma_bench", this, sticky = true))
    }

    /** Grandpa's answer is taken while she idles on the bench and may sit with him. */
    override fun isReadyForInteraction(): Boolean = canSit() && (currentCmd as? BenchAction)?.index == 2

    /**
     * Any payload that is not an EventBus.Event throws ClassCastException.
     */
    override fun onEvent(e: Any) {
        handleEvent(e as EventBus.Event)
    }

    /**
     * Bench clips play at the inverse of the build speed factor; a multiplier of 2 gives speed
     * 0.5.
     */
    override fun getAnimationSpeed(track: Int, name: String): Float {
        if (animations.contains(name)) {
            return 1.0f / getBaseSpeedMultiplier()
        }
        return super.getAnimationSpeed(track, name)
    }

    /**
     * index selects the clip in animations. Rain removes only index 2 entries, and
     * isReadyForInteraction looks for index 2 in currentCmd.
     */
    inner class BenchAction(val index: Int) : Action() {
        private val label = "action"

        override val name: String get() = label

        override fun update(dt: Float) {
            advance(dt)
            runAction(0, dt)
        }

        override fun start() {
            playAnimation(0, animations[index], false)
            // Every idle start sends a request with her flags as the code until two answers have
            // been counted; after that, idles send none.
            if (index == 2 && interactionCount < 2) {
                eventBus.dispatch(EventBus.Event("interaction_request", this@GrandmaBench, interactionCode))
            }
        }
    }

    companion object {
        /** The indices of her wake-up clips and of her nap (falls asleep, sleeps, wakes) in animations. */
        val WAKE_UP = 3..6
        val SLEEP = 10..12
        /** The indices of her Mona Lisa pose (takes it, holds it, reacts to the painting) in animations. */
        val MONA_LISA = 7..9
    }
}
