/*
 * Runs a scene in which the grandpa actor walks to a bench, sits, and plays feeding and idle
 * animations until rain arrives or 120 seconds pass, then gets up and heads home. setup queues the
 * opening actions and subscribes to "rain". onEvent only sets a flag and switches to run mode, and
 * the flag takes effect the next time the action queue empties. onQueueEmpty then queues either
 * one more randomly chosen bench animation or the leaving sequence that ends in EndAction. The
 * inner actions share animationNames by index, and FeedAction uses feedReady to feed the chickens
 * once per run.
 */
package app.grandpa

import action.Action
import action.EndAction
import action.IdleAction
import action.MoveAction
import action.RouteAction
import action.SetModeAction
import actors.ActorHandle
import character.CharacterActor
import events.EventBus
import geom.Vec2
import mood.Mood
import util.WeightedPicker

class GrandpaBenchChicken(
    controller: GrandpaDirector,
    actor: ActorHandle,
    private val mood: Mood,
    flags: Int = 0,
) : GrandpaScene("grandpa_bench_chicken_feed", controller, actor, flags), EventBus.Listener<EventBus.Event> {
    companion object

    /**
     * Inverse of the scene scale, which getAnimationSpeed applies to the four bench animations;
     * with a scale of 2 they play at half speed.
     */
    private val speedScale: Float
    /**
     * Used by index: 0 is the sit animation played by SitAction and GetUpAction, 1 to 3 are the
     * loop animations FeedAction plays, and only index 3 feeds the chickens.
     */
    private val animationNames: Array<String>
    /**
     * Chooses the next FeedAction index with weights 1, 1 and 2 for indices 1, 2 and 3; index 0 is
     * never drawn, so sitting is never queued as a loop animation.
     */
    private val randomPicker: WeightedPicker<Int>

    /**
     * Rain does not cut short the running action; it only makes the next onQueueEmpty queue the
     * leaving sequence.
     */
    private var rainPending: Boolean
    private var feedReady: Boolean

    init {
        animationNames = arrayOf(
            "bench/bench_sit",
            "bench/bench_idle_1",
            "bench/bench_idle_2",
            "bench/bench_idle_feed_chicken"
        )
        randomPicker = WeightedPicker(
            arrayOf(
                Pair(1.0f, 1),
                Pair(1.0f, 2),
                Pair(2.0f, 3)
            )
        )
        rainPending = false
        feedReady = true
        speedScale = 1.0f / scale
        gravityEnabled = false
        getTargets().add(landscapeScene.grandmaActor)
    }

    override fun onEvent(event: EventBus.Event) {
        if (event.name == "rain") {
            rainPending = true
            addAction(SetModeAction("run"))
        }
    }

    override fun getRotationAnimation(walkAnim: String, backward: Boolean): String? {
        // The sit animation has a rotation only going backward. Otherwise it returns null.
        return if (walkAnim == animationNames[0]) {
            if (backward) "rotation/0" else null
        } else {
            super.getRotationAnimation(walkAnim, backward)
        }
    }

    override fun getTransitionDelay(from: String, to: String): Float {
        return if (from == to && from == animationNames[0]) {
            0.1f
        } else {
            super.getTransitionDelay(from, to)
        }
    }

    override fun onQueueEmpty() {
        // Checked only when the queue runs dry, so after rain the current feeding animation still
        // finishes before grandpa gets up.
        if (rainPending || elapsedTime > 120.0f) {
            addAction(GetUpAction())
            addAction(RouteAction(2))
            addAction(IdleAction())
            addAction(HomeInState())
            addAction(EndAction())
            return
        }

        // Only one FeedAction is queued at a time, so the rain and time checks run again after
        // each one ends.
        val animationIndex = randomPicker.pick()
        addAction(FeedAction(animationIndex))
    }

    override fun setup() {
        addAction(SkelManSkin())
        addAction(DefaultSkin())
        addHomeOutSpawn()
        if (mood.isTired && !isCarryingItem()) {
            addAction(StretchAction())
        }
        // Point 34 is approached with a horizontal offset taken from this actor's seat position
        // and a fixed vertical offset of 65.
        val moveAction = MoveAction(34, MoveAction.MoveType.MOVE_OFFSET)
        moveAction.setOffset(Vec2(landscapeScene.seatOffset(actor), 65.0f))
        addAction(moveAction)
        addAction(SitAction())
        // The first loop animation is always index 3, so the chickens are fed once before any
        // random choice.
        addAction(FeedAction(3))
        super.setup()
        eventBus.subscribe("rain", this)
    }

    override fun doFinish() {
        super.doFinish()
        eventBus.unsubscribe(this)
    }

    override fun getAnimationSpeed(track: Int, animation: String): Float {
        return if (animationNames.contains(animation)) speedScale else super.getAnimationSpeed(track, animation)
    }

    inner class SitAction : Action() {
        private val label: String = "sit"

        override val name: String get() {
            return label
        }

        override fun enter() {
            playAnimation(
                0,
                animationNames[0],
                false
            )
        }

        override fun update(delta: Float) {
            updateTrack(0, delta)
            separateTargets(delta)
        }
    }

    inner class FeedAction(private val animIndex: Int) : Action() {
        private val label: String = "action($animIndex)"

        override val name: String get() {
            return label
        }

        override fun enter() {
            // Resetting here lets each FeedAction run trigger feed once.
            feedReady = true
            val nextName = animationNames[animIndex]
            playAnimation(0, nextName, false)
        }

        override fun update(delta: Float) {
            val entry = trackAnimations()[0]
            // The chickens are fed once, past the middle of the feeding animation.
            if (animIndex == 3 &&
                feedReady &&
                entry != null &&
                entry.trackTime / entry.trackDuration > 0.5f
            ) {
                // 34 is the same point passed to the MoveAction in setup.
                landscapeScene.chickens.feed(34)
                feedReady = false
            }
            updateTrack(0, delta)
            separateTargets(delta)
        }
    }

    inner class GetUpAction : Action() {
        private val label: String = "getup"

        override val name: String get() {
            return label
        }

        override fun enter() {
            // Getting up reuses the sit animation at index 0, played with two extra flags.
            playAnimation(
                0,
                animationNames[0],
                false,
                false,
                true
            )
        }

        override fun update(delta: Float) {
            updateTrack(0, delta)
            separateTargets(delta)
        }
    }
}
