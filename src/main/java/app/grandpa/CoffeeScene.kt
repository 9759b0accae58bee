/*
 * Runs grandpa's coffee break on a bench. Setup queues the trip to the seat, sitting down and a
 * first idle clip, while a cup skeleton loaded in onEnter fades its walk track in and out with his
 * speed. Each time the queue drains, onQueueEmpty adds another random idle clip until rain arrives
 * or elapsedTime passes 180, then it queues getting up and the way home. The held cup shows while
 * he walks and gets up, and every idle clip hides it.
 */
package app.grandpa

import action.Action
import action.EndAction
import action.IdleAction
import action.MoveAction
import action.RouteAction
import action.SetModeAction
import mood.Mood
import character.CharacterActor
import events.EventBus
import geom.Vec2
import actors.ActorHandle as SpineActor
import rs.lib.mp.spine.SpineObject

class CoffeeScene(
    controller: GrandpaDirector,
    actor: SpineActor,
    private val mood: Mood, flags: Int = 0
) : GrandpaScene("grandpa_coffee", controller, actor, flags), EventBus.EventListener {
    private var rainStarted = false
    private var cupActor: SpineActor? = null
    private var cupVisible = false
    private var scaleFactor = 1 / scale
    /**
     * Index 0 is the sitting clip used by SitAction and GetUpAction. IndexedAction plays the idle
     * clips from index 1 on, and setup starts with index 3.
     */
    private val animations: Array<String> = arrayOf(
        "bench/bench_sit",
        "coffee/idle",
        "coffee/idle2",
        "coffee/idle_sniff"
    )

    /**
     * Grandpa is not gravityEnabled while seated, walks at 0.65, and targets the village bench.
     */
    init {
        gravityEnabled = false
        walkSpeed = 0.65f
        getTargets().add(landscapeScene.grandmaActor)
    }

    override fun onEnter() {
        super.onEnter()
        this.cupActor = this.loadSkeleton("cup_of_coffee", "idle", 1.0f) {
            setupAnimations(it)
        }
    }

    private fun cupSpineObject(): SpineObject? = this.cupActor?.spineObject

    /**
     * Track 1 walk pose starts at alpha 0; doTick fades it in with speed.
     */
    private fun setupAnimations(actor: SpineActor) {
        this.cupSpineObject()?.defaultMix = 0.5f
        this.cupSpineObject()?.setAnimation(0, "idle", true)
        this.cupSpineObject()?.setAnimation(1, "idle_walk", true)?.alpha = 0.0f
    }

    /**
     * Only IndexedAction instances match, so onRain's removeCmd drops the queued idle clips and
     * leaves sitting, getting up and walking in place.
     */
    private fun isCoffeeAction(action: Action): Boolean = action is IndexedAction

    private fun setCupVisible(visible: Boolean) {
        if (visible == this.cupVisible) {
            return
        }
        this.cupVisible = visible
        if (visible) {
            this.attachItemToHand(
                1,
                0,
                "cup_of_coffee",
                null,
                1.0f,
                1.0f,
                Vec2(10.0f, 0.0f),
                Vec2(0.0f),
                0.0f,
                0.0f
            )
        } else {
            this.detachItem("cup_of_coffee")
        }
    }

    override fun getRotationAnimation(walkAnim: String, backward: Boolean): String? {
        // Only the sitting clip is special: going backward through it plays "rotation/0", and
        // going forward gets no rotation clip. Every other walk animation asks the base scene.
        return if (walkAnim == this.animations[0]) {
            if (backward) "rotation/0" else null
        } else {
            super.getRotationAnimation(walkAnim, backward)
        }
    }

    fun onRain(event: EventBus.Event) {
        if (event.getName() == "rain") {
            this.rainStarted = true
            // Queued idle clips are removed at once and the mode switches to "run". When the queue
            // drains, onQueueEmpty then takes the getting-up branch.
            this.removeCmd({ isCoffeeAction(it) })
            this.addAction(SetModeAction("run"))
        }
    }

    override fun getTransitionDelay(cur: String, next: String): kotlin.Float {
        // Repeating the sitting clip waits 0.1. Switching into the sitting clip or idle_sniff from
        // anything else has no delay, and other pairs use the base delay.
        return if (cur == next && cur == this.animations[0]) {
            0.1f
        } else {
            if (listOf(
                    this.animations[0],
                    this.animations[3]
                ).contains(next)
            ) 0.0f else super.getTransitionDelay(cur, next)
        }
    }

    override fun onQueueEmpty() {
        // Either condition ends the break: rain, or elapsedTime above 180. The lower bound of 1
        // keeps index 0, the sitting clip, out of the draw.
        if (!this.rainStarted && !(elapsedTime > 180.0f)) {
            this.addAction(
                IndexedAction(
                    this.seededRandom.nextInt(
                        1,
                        4
                    )
                )
            )
        } else {
            this.addAction(GetUpAction())
            this.addAction(RouteAction(2))
            this.addAction(IdleAction())
            addAction(HomeInState())
            this.addAction(EndAction())
        }
    }

    /**
     * The listener and the posted "grandpa_coffee" event are removed here, undoing what setup
     * registered.
     */
    override fun doFinish() {
        this.cupActor?.dispose()
        this.detachItem("cup_of_coffee")
        this.eventBus.unsubscribe(this)
        this.eventBus.clearSticky("grandpa_coffee")
        super.doFinish()
    }

    override fun setup() {
        direction = 1
        this.updateDirectionStatic()
        this.addAction(SkelManSkin())
        this.addAction(DefaultSkin())
        val position = Vec2(landscapeScene.seatOffset(this.actor), 65.0f)
        // With flag 1 set, grandpa appears at node 34 already at the seat position. Otherwise he
        // leaves home, stretches if tired and empty-handed, and walks to node 34 shifted by the
        // same position.
        if (this.hasFlag(1)) {
            this.spawn(34, position)
        } else {
            addHomeOutSpawn()
            if (this.mood.isTired() && !isCarryingItem()) {
                this.addAction(StretchAction())
            }
            val moveAction = MoveAction(34, MoveAction.MoveType.MOVE_OFFSET)
            moveAction.setOffset(position)
            this.addAction(moveAction)
        }
        this.addAction(SitAction())
        this.addAction(IndexedAction(3))
        // The cup is shown right away rather than queued, so it is in hand during the walk and
        // sitting down until IndexedAction.enter hides it.
        this.setCupVisible(true)
        this.eventBus.subscribe("rain", this)
        this.eventBus.dispatch(
            EventBus.Event("grandpa_coffee", this, exclusive = true)
        )
    }

    override fun doTick(deltaMs: kotlin.Long) {
        super.doTick(deltaMs)
        val current = this.cupSpineObject()?.state?.getCurrent(1)
        if (current != null) {
            // Cup walk-track alpha is speed divided by 1.5, clamped to 0..1. Standing gives 0,
            // speed 0.75 gives 0.5, and 1.5 or faster shows it fully.
            current.alpha = kotlin.math.min(kotlin.math.max(this.velocity.length() / 1.5f, 0.0f), 1.0f)
        }
    }

    override fun onEvent(e: Any?) {
        // Every event is cast to EventBus.Event, so any other object or null throws here.
        this.onRain(e as EventBus.Event)
    }

    override fun getAnimationSpeed(track: Int, name: String): kotlin.Float {
        return if (this.animations.contains(name)) this.scaleFactor else super.getAnimationSpeed(
            track,
            name
        )
    }

    inner class IndexedAction(private val actionIndex: Int) : Action() {
        private val actionName = "action(${this.actionIndex})"

        override val name: String
            get() = this.actionName

        override fun update(dt: kotlin.Float) {
            updateTrack(0, dt)
            this@CoffeeScene.separateTargets(dt)
        }

        override fun enter() {
            this@CoffeeScene.setCupVisible(false)
            this@CoffeeScene.playAnimation(
                0,
                this@CoffeeScene.animations[this.actionIndex],
                false
            )
        }
    }

    inner class GetUpAction : Action() {
        private val actionName = "getup"

        override val name: String
            get() = this.actionName

        override fun update(dt: kotlin.Float) {
            updateTrack(0, dt)
            this@CoffeeScene.separateTargets(dt)
        }

        override fun enter() {
            // The cup goes back into the hand before grandpa stands up and walks home.
            this@CoffeeScene.setCupVisible(true)
            this@CoffeeScene.playAnimation(
                0,
                this@CoffeeScene.animations[0],
                false,
                false,
                true
            )
        }
    }

    inner class SitAction : Action() {
        private val actionName = "sit"

        override val name: String
            get() = this.actionName

        override fun update(dt: kotlin.Float) {
            updateTrack(0, dt)
            this@CoffeeScene.separateTargets(dt)
        }

        override fun enter() {
            this@CoffeeScene.playAnimation(
                0,
                this@CoffeeScene.animations[0],
                false
            )
        }
    }

    companion object
}
