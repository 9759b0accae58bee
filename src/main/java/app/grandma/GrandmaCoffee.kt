/*
 * Runs grandma's coffee routine: she is either placed at once or comes out of home and walks to
 * the seat offset with a cup in her hand, then loops the coffee idle. The loop lasts until rain or
 * until elapsedTime passes 180, and then she stands up and goes home. CoffeeAction plays one
 * coffee clip by index and switches the hand cup, which setCupVisible attaches or detaches. A
 * separate cup skeleton is loaded in onEnter and disposed in onRemove. Only "rain" and "disappear"
 * events are handled.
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
import character.CharacterActor.HeadVariation
import character.CharacterActor.HomeInState
import character.HomeDoor
import events.EventBus
import geom.Vec2
import rs.lib.mp.gl.actor.ActorScript

class GrandmaCoffee(
    controller: GrandmaController,
    actor: ActorHandle,
    startFlags: Int = 0
) : GrandmaActor("grandma_coffee", controller, actor, startFlags), EventBus.EventListener {

    private var rained = false
    /**
     * Lets setCupVisible skip repeated calls, so the cup is never attached twice or detached when
     * absent.
     */
    private var cupVisible = false
    /**
     * Set in onEnter; onRemove reads it, so removal before onEnter would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var cupActor: ActorHandle
    private val coffeeAnimations = arrayOf("coffee/start", "coffee/end", "coffee/idle")

    init {
        setWalkSpeed(0.65f)
        setGrounded(false)
        targets.add(partner.mainActor)
    }

    /**
     * Shows the cup by attaching it to the hand at offset (10, 0) and hides it by detaching the
     * "cup" item.
     */
    private fun setCupVisible(visible: Boolean) {
        if (visible == cupVisible) {
            return
        }
        cupVisible = visible
        if (visible) {
            attachItemToHand(0, 0, "cup", null, 1.0f, 1.0f, Vec2(10.0f, 0.0f), Vec2(0.0f), 0.0f, 0.0f)
        } else {
            detachItem("cup")
        }
    }

    /**
     * The cup skeleton loops its "animation" clip from the moment it loads.
     */
    override fun onEnter() {
        super.onEnter()
        cupActor = loadSkeleton("cup", "animation", 1.0f) { actor ->
            actor.spineObject.setAnimation(0, "animation", true)
        }
    }

    override fun getRotationAnimation(walkAnim: String, z: Boolean): String? {
        return if (walkAnim == coffeeAnimations[1]) {
            if (z) "rotation/0" else null
        } else {
            super.getRotationAnimation(walkAnim, z)
        }
    }

    /**
     * 0.25 after the end clip; none after the start clip, so the first idle follows at once.
     */
    override fun getTransitionDelay(cur: String, next: String): Float {
        if (cur == coffeeAnimations[1]) {
            return 0.25f
        }
        if (cur == coffeeAnimations[0]) {
            return 0.0f
        }
        return super.getTransitionDelay(cur, next)
    }

    override fun onQueueEmpty() {
        // Example: with elapsedTime 100 and no rain she gets another idle; at 181 or after rain
        // she stands up, routes to the door and goes home.
        if (!rained && !(elapsedTime > 180.0f)) {
            addAction(CoffeeAction(2))
        } else {
            addAction(CoffeeAction(1))
            addAction(RouteAction(HomeDoor.DOOR_NODE))
            addAction(IdleAction())
            addAction(HomeInState())
            addAction(EndAction())
        }
    }

    override fun onRemove() {
        super.onRemove()
        cupActor.dispose()
        detachItem("cup")
        eventBus.unsubscribe(this)
        eventBus.clearSticky("grandma_coffee")
    }

    override fun onActivate() {
        setDirection(1)
        updateDirectionStatic()
        addAction(SkinAction())
        eventBus.dispatch(EventBus.Event("grandma_coffee", this, sticky = true))
        val d = Vec2(partner.offsetOf(actor), 65.0f)
        // When flag 1 is already set she is placed directly and CoffeeAction(0) is never queued.
        // Only the walk-in path plays the start animation.
        if (hasFlag(1)) {
            setPositionFromOffset(34, d)
        } else {
            addHomeOutSpawn(1)
            val move = MoveAction(34, MoveType.MOVE_OFFSET_EXACT)
            move.setOffset(d)
            addAction(move)
            addAction(CoffeeAction(0))
        }
        setCupVisible(true)
        super.onActivate()
        eventBus.subscribe("rain", this)
        eventBus.subscribe("disappear", this)
    }

    fun handleEvent(event: EventBus.Event) {
        val s = event.name
        if (s != "rain") {
            if (s == "disappear") {
                val e = event.data<ActorScript>() ?: error("Required value was null.")
                if (e.actor.name == "tractor" && headTarget == e.actor) {
                    setHeadVariation(HeadVariation.RANDOM)
                }
            }
            return
        }
        rained = true
        // Every queued CoffeeAction is removed, including a pending start clip, and run mode is
        // set.
        removeCmd { it is CoffeeAction }
        addAction(SetModeAction("run"))
    }

    override fun onEvent(e: Any) {
        handleEvent(e as EventBus.Event)
    }

    override fun getAnimationSpeed(track: Int, name: String): Float {
        if (coffeeAnimations.contains(name)) {
            return 1.0f / getBaseSpeedMultiplier()
        }
        return super.getAnimationSpeed(track, name)
    }

    inner class CoffeeAction(private val index: Int) : Action() {
        private val label = "action"

        override val name: String get() = label

        override fun update(dt: Float) {
            advance(dt)
            runAction(0, dt)
        }

        /**
         * The idle (2) hides the hand cup and the end clip (1) shows it; the start clip (0) leaves
         * it as it is.
         */
        override fun start() {
            if (index == 2) {
                setCupVisible(false)
            } else if (index == 1) {
                setCupVisible(true)
            }
            playAnimation(0, coffeeAnimations[index], false)
        }
    }

    companion object {
    }
}
