/*
 * Plays the woodcutter episode: grandpa leaves home (or spawns straight at node 35), walks to node
 * 35, chops a random number of times, collects firewood and walks home. `onEnter` loads a separate
 * firewood actor asynchronously and adds it to the village container. `CollectAction` then
 * attaches it to the hand, and `doFinish` detaches it. `setup` queues the whole sequence, then
 * subscribes to "rain", and a rain event removes queued animation actions. Mood level sets the
 * number of chops and the sweat chance, while mood phase sets the idle pauses.
 */
package app.grandpa

import action.Action
import action.EndAction
import action.IdleAction
import action.MoveAction
import action.PlayAnimationAction
import action.RouteAction
import actors.ActorHandle
import events.EventBus
import geom.Vec2
import mood.Mood
import time.TimeUtil
import kotlin.math.sqrt
import kotlin.random.Random

class WoodcutterScene(controller: GrandpaDirector, actor: ActorHandle, private val mood: Mood, flags: Int = 0) : GrandpaScene("grandpa_woodcutter", controller, actor, flags), EventBus.EventListener {
    private val woodAnims = arrayOf(
        "woodcutter/choop_wood_start",
        "woodcutter/choop_wood_finish",
        "woodcutter/choop_sweat"
    )
    /**
     * Speed for the chop animations, the inverse of `scale`; for example, scale 0.5 plays them at
     * 2x.
     */
    private var chopRate = 1.0f / scale
    /**
     * Plays `animName` on track 0 and plays `soundName` on each matching "snd" event.
     */
    inner class ChopSoundAction(private val animName: String, private val soundName: String) : PlayAnimationAction(animName) {
        override fun enter() {
            val track = this@WoodcutterScene.playAnimation(0, animName, false)
            track?.setListener { _, trackIndex, _, eventName ->
                // The "snd" event on track 5 marks the moment the axe hits
                if (trackIndex == 5 && eventName == "snd") {
                    playVillageSound(soundName)
                }
            }
        }
    }
    override fun onEnter() {
        super.onEnter()
        val firewood = ActorHandle(landscapeView)
        firewood.isVisible = false
        firewood.name = "firewood"
        firewood.setAssetDir("grandpa")
        firewood.setAtlasName("grandpa")
        firewood.setSkeletonFiles(arrayOf("firewood.skel"))
        firewood.setAnimation("animation")
        firewood.scale = 1f
        // Attaching happens in the load callback, and `attachActor` skips it if the village view
        // was disposed meanwhile.
        firewood.load { _ -> attachActor(firewood) }
    }
    private fun attachActor(actor: ActorHandle) {
        val landscape = villageView
        if (landscape.isDisposed) return
        landscape.container.addChild(actor)
    }
    override fun doFinish() {
        super.doFinish()
        // Pairs with the subscribe at the end of `setup`.
        eventBus.unsubscribe(this)
        detachItem("firewood")
    }
    override fun getRotationAnimation(walkAnim: String, flipX: Boolean): String? {
        if (walkAnim == "woodcutter/choop_wood_finish" || walkAnim == "woodcutter/choop_wood_collect") return "rotation/0"
        return super.getRotationAnimation(walkAnim, flipX)
    }
    fun onExit() {
    }
    override fun setup() {
        var worldPos = waypointsSet.getNode(2).position.copy()
        actor.setWorldX(worldPos.getCoords()[0])
        actor.setWorldZ(worldPos.getCoords()[1] + 2)
        actor.isVisible = false
        addAction(SkelManSkin())
        addAction(DefaultSkin())
        // Flag 1 spawns directly at node 35, skipping the home exit and the stretch.
        if (hasFlag(1)) {
            spawn(35)
        } else {
            addHomeOutSpawn()
            if (mood.isCalm() && !isCarryingItem()) {
                addAction(StretchAction())
            }
            addAction(RouteAction(35))
        }
        addAction(PlayAnimationAction(woodAnims[0]))
        var rnd = Random(TimeUtil.now())
        // Count is 18·level capped at 8: level 0.25 gives 4 rounds, level 0.5 gives 9, capped to
        // 8.
        var count = (18 * mood.getLevel()).toInt().coerceAtMost(8)
        for (i in 0 until count) {
            // `nextInt(0, 5)` yields 0..4, so two of five outcomes are failed chops and three are
            // hits.
            when (rnd.nextInt(0, 5)) {
                0 -> addAction(ChopSoundAction("woodcutter/choop_wood_fail", "chop_fail.ogg"))
                1 -> addAction(ChopSoundAction("woodcutter/choop_wood_fail_2", "chop_fail.ogg"))
                else -> {
                    addAction(ChopSoundAction("woodcutter/choop_wood", "chop.ogg"))
                    if (mood.getPhase() == 1 || (mood.getPhase() == 2 && rnd.nextFloat() < 0.33f )) {
                        addAction(PlayAnimationAction("woodcutter/choop_wood_idle"))
                    }
                }
            }
            // Level 0.75 gives sqrt(0.25)·0.5 = 0.25; level 1 gives 0, so there is no sweat.
            val sweatProbability = sqrt(1 - mood.getLevel()) * 0.5f
            if (rnd.nextFloat() < sweatProbability) {
                addAction(PlayAnimationAction(woodAnims[2]))
            }
        }
        addAction(PlayAnimationAction(woodAnims[1]))
        addAction(CollectAction())
        // After collecting, grandpa turns, routes back to node 2, moves onto it and goes home.
        addAction(TurnState(2))
        addAction(RouteAction(2))
        addAction(MoveAction(2, MoveAction.MoveType.MOVE))
        addAction(IdleAction())
        addAction(HomeInState())
        addAction(EndAction())
        // The listener is registered only after the whole sequence is queued; doFinish removes
        // it again.
        eventBus.subscribe("rain", this)
    }
    fun handleEvent(event: EventBus.Event) {
        // Rain stops the chopping
        if (event.name == "rain") {
            // The predicate matches every `PlayAnimationAction`, including the start, sweat, idle
            // and finish animations; `CollectAction` and the route actions are not matched.
            removeCmd { isChoppingAction(it) }
        }
    }
    private fun isChoppingAction(action: Action): Boolean {
        return action is PlayAnimationAction || action is ChopSoundAction
    }
    inner class CollectAction : Action() {
        override val name: String
            get() = "collect"

        override fun update(dt: Float) {
            // The callback passed to `updateTrack` attaches the "firewood" item to the hand.
            updateTrack(0, dt) {
                attachItemToHand(0, 2, "firewood", null, 0f, 1f, Vec2(0f), Vec2(-10f, -91f), 0.5f)
            }
        }

        override fun enter() {
            this@WoodcutterScene.playAnimation(0, "woodcutter/choop_wood_collect", false)
        }
    }
    override  fun onEvent(e: Any?) {
        handleEvent(e as EventBus.Event)
    }
    /**
     * Only these three names use `chopRate`; "choop_wood_fail_2" and the others keep the base
     * speed.
     */
    override fun getAnimationSpeed(track: Int, name: String): Float {
        when (name) {
            "woodcutter/choop_wood", "woodcutter/choop_wood_collect", "woodcutter/choop_wood_fail" -> return chopRate
        }
        return super.getAnimationSpeed(track, name)
    }

    companion object
}
