/*
 * Runs the fishing scene: the grandpa actor swaps to the fisherman skeleton, walks to or appears
 * at point 18 and casts. It then loops through random idle, sleep, catch and fail animations until
 * 180 seconds pass, after which it stops fishing and walks home. onQueueEmpty drives the loop by
 * queuing one action at a time. Once FishermanSkelAction sets cleanupPending, setAction hides the
 * fish, junk and glare slots on every action change, and each catch or fail action shows its own
 * slots again. When catchType is "goldenFish", setup starts straight with a catch, which is then
 * the golden fish, and FishingSuccessAction animates its glow.
 */
package app.grandpa

import action.Action
import action.EndAction
import action.IdleAction
import action.MoveAction
import action.PlayAnimationAction
import actors.ActorHandle
import character.CharacterActor
import platform.BuildFlags
import color.ColorMath
import graphics.Oscillation
import math.ColorTransform
import math.MathUtils
import util.RandomChooser
import lighting.applyLight

class GrandpaFishing(
    controller: GrandpaDirector,
    actor: ActorHandle,
    flags: Int,
) : GrandpaScene("grandpa_fishing", controller, actor, flags) {

    companion object {
        /**
         * These names are used as attachments in FishingFailAction. The fish names are in
         * fishItems and are used in FishingSuccessAction.
         */
        private val junkItems: List<String> = listOf("banka", "boot", "cola")
        private val fishItems: List<String> =
            listOf("fish_1", "fish_2", "fish_3", "gold_fish")
        private val garbageSlots: List<String> = listOf("garbage", "garbage2")

        fun getGarbageSlots(): List<String> = garbageSlots

        fun getFishItems(): List<String> = fishItems

        fun getJunkItems(): List<String> = junkItems
    }

    private val random = RandomChooser(1)

    /**
     * Read by setup and FishingSuccessAction; only the value "goldenFish" changes behaviour.
     */
    var catchType: String? = null
    /**
     * Limits the forced golden catch to once per scene; later catches draw a random fish.
     */
    private var goldenCaught: Boolean
    private var fishAlpha: Float
    private var boxAlpha: Float
    /**
     * Attachment name of the current catch; FishingSuccessAction.update checks it every frame to
     * choose between the golden glow and hidden glare slots.
     */
    private var currentFish: String
    /**
     * Stays false until the fisherman skeleton is set, so the skeleton swap action itself is set
     * without touching the fish or glare slots.
     */
    private var cleanupPending: Boolean

    init {
        goldenCaught = false
        fishAlpha = 1.0f
        boxAlpha = 1.0f
        currentFish = ""
        cleanupPending = false
        direction = 2
        actor.setDirection(2)
        speedLimit = 1.0f
    }

    /**
     * Writes alpha as the fourth of eight slot color values, with the others fixed at 1, 1, 1 and
     * four zeros, and keeps it in fishAlpha.
     */
    private fun applyFishAlpha(alpha: Float) {
        fishAlpha = alpha
        spineObject.setSlotColorTransform(
            "fish",
            floatArrayOf(1.0f, 1.0f, 1.0f, alpha, 0.0f, 0.0f, 0.0f, 0.0f)
        )
    }

    private fun applyBoxAlpha(alpha: Float) {
        boxAlpha = alpha
        // Both garbage slots get the same alpha, and FishingFailAction fills both with the same
        // junk item.
        for (slot in garbageSlots) {
            spineObject.setSlotColorTransform(
                slot,
                floatArrayOf(1.0f, 1.0f, 1.0f, alpha, 0.0f, 0.0f, 0.0f, 0.0f)
            )
        }
    }

    override fun setAction(action: Action) {
        // After the skeleton swap, every action change starts from hidden catch and junk slots and
        // empty glare attachments, so leftovers from a catch or fail do not carry into idle, sleep
        // or walking.
        if (cleanupPending) {
            applyFishAlpha(0.0f)
            applyBoxAlpha(0.0f)
            spineObject.setAttachment("glare", "")
            spineObject.setAttachment("glare_in_bucket", "")
        }
        super.setAction(action)
    }

    override fun getTransitionDelay(
        animation: String,
        nextAnimation: String,
    ): Float = when {
        // The first match wins: any change into fishing_start waits 0.9 s, the change from finish
        // to walk also waits 0.9 s, and a fail starts with no delay.
        nextAnimation == "fishing_start" -> 0.9f
        animation == "fishing_finish" && nextAnimation == "walk_normal" -> 0.9f
        nextAnimation == "fishing_fail" -> 0.0f
        else -> super.getTransitionDelay(animation, nextAnimation)
    }

    override fun onQueueEmpty() {
        // After 180 s the leaving sequence replaces further fishing; the home-in threshold is set
        // before HomeInState is queued.
        if (elapsedTime > 180.0f) {
            addAction(StopFishingAction())
            addAction(MoveAction(2, MoveAction.MoveType.MOVE))
            addAction(IdleAction())
            setHomeInThreshold(4.0f)
            addAction(HomeInState())
            addAction(EndAction())
            return
        }

        // One call in three goes straight to a fail before the second draw.
        if (seededRandom.nextInt(3) == 0) {
            addAction(FishingFailAction())
            return
        }

        // The chooser result maps 0 to idle, 1 to sleep, 2 to success and 3 to fail.
        val selection = random.pick(3)
        if (selection != 0) {
            if (selection != 1) {
                if (selection != 2) {
                    if (selection == 3) {
                        addAction(FishingFailAction())
                        return
                    }
                } else {
                    addAction(FishingSuccessAction())
                    return
                }
            } else {
                addAction(FishingSleepAction())
                return
            }
        } else {
            addAction(FishingIdleAction())
            return
        }
    }

    override fun setup() {
        addAction(FishermanSkelAction())
        addAction(DefaultSkin())
        // With flag 1 already set, or for a golden fish, the scene appears at 18 instead of
        // walking via 3 to 18.
        if (!hasFlag(1) && catchType != "goldenFish") {
            addHomeOutSpawn()
            addAction(MoveAction(3, MoveAction.MoveType.MOVE))
            addAction(MoveAction(18, MoveAction.MoveType.MOVE))
        } else {
            spawn(18)
        }
        // A golden catch skips the cast and begins with the success animation.
        if (catchType == "goldenFish") {
            addAction(FishingSuccessAction())
        } else {
            addAction(StartFishingAction())
        }
        super.setup()
    }

    inner class FishermanSkelAction : Action() {
        private val label: String = "skel_fisherman"

        override val name: String get() = label

        override fun enter() {
            trackNames()[0] = ""
            spineObject.setSkeleton("fisherman.skel")
            updateTurnFlags()
            cleanupPending = true
            // Finishing inside enter ends the action at once, so it only swaps the skeleton and
            // arms cleanupPending.
            finish()
        }
    }

    inner class StartFishingAction : PlayAnimationAction("fishing_start") {
        private val label: String = "startFishing"

        override val name: String get() = label

        override fun enter() {
            // The direction is reset to 2 before the cast animation starts, whichever way the walk
            // left the actor facing.
            direction = 2
            updateDirectionStatic()
            super.enter()
        }
    }

    inner class FishingIdleAction : PlayAnimationAction("fishing_idle") {
        private val label: String = "fishing_idle"

        override val name: String get() = label
    }

    inner class FishingSuccessAction : Action() {
        private val label: String = "fishingSuccess"

        override val name: String get() = label

        override fun enter() {
            val entry = playAnimation(
                0,
                "fishing_success",
                false,
                false
            )
            // The random pick can itself return "gold_fish", which then also gets the glare and
            // glow without catchType being set.
            currentFish = getFishItems().random()
            if (catchType == "goldenFish" && !goldenCaught) {
                currentFish = "gold_fish"
                goldenCaught = true
                // Jumps the animation to 110 / 30 ≈ 3.67 s, so the forced golden catch skips the
                // start of the success animation.
                checkNotNull(entry).trackTime = 110 / 30.0f
            }
            spineObject.setAttachment("fish", currentFish)
            if (currentFish == "gold_fish") {
                spineObject.setAttachment("glare", "fx_0003_glare_1")
                spineObject.setAttachment("glare_in_bucket", "fx_0003_glare_1")
            } else {
                spineObject.setAttachment("glare", "")
                spineObject.setAttachment("glare_in_bucket", "")
            }
            applyFishAlpha(1.0f)
            applyFishAlpha(-1.0f)
        }

        override fun update(delta: Float) {
            if (currentFish == "gold_fish") {
                // Before this track time the golden fish is held up, after it the glow moves to the bucket.
                val inBucketTime = 293 / 30.0f
                val track = checkNotNull(trackAnimations()[0])
                // A wave over the elapsed time multiplies the fish alpha, so the golden fish and
                // its glare pulse.
                val alpha = Oscillation.wave(elapsedTime, 60.0f, 0.5f)
                // The fish color starts from the actor's color transform, lit with the "light"
                // setting, then multiplied by the pulsing alpha.
                val colorTransform = ColorMath.copy(spineObject.requestColorTransform())
                landscapeView.context.applyLight(
                    colorTransform,
                    actor.distanceMeters,
                    "light"
                )
                val finalTransform = ColorMath.multiply(colorTransform, ColorTransform(1.0f, 1.0f, 1.0f, alpha))
                val trackTime = track.trackTime
                // With inBucketTime at 293 / 30 ≈ 9.77 s: before it, the held fish shows with its
                // glare at 75% of the fish alpha and the bucket glare hidden; after it, the bucket
                // fish shows with a bucket glare weighted by blend times 0.75.
                if (trackTime < inBucketTime) {
                    val glare = ColorMath.multiply(finalTransform, ColorTransform(1.0f, 1.0f, 1.0f, 0.75f))
                    spineObject.setSlotColorTransform("fish", finalTransform, true)
                    spineObject.setSlotColorTransform("glare", glare, true)
                    spineObject.setSlotColorTransform(
                        "glare_in_bucket",
                        ColorMath.fromAlpha(0.0f)
                    )
                    spineObject.setSlotColorTransform(
                        "fish_in_bucket",
                        ColorMath.fromAlpha(-1.0f)
                    )
                } else {
                    val blend = MathUtils.progress(trackTime, track.trackDuration, inBucketTime)
                    val bucket = ColorMath.multiply(
                        finalTransform,
                        ColorTransform(1.0f, 1.0f, 1.0f, blend * 0.75f)
                    )
                    spineObject.setSlotColorTransform("fish_in_bucket", finalTransform, true)
                    spineObject.setSlotColorTransform(
                        "glare",
                        ColorMath.fromAlpha(0.0f)
                    )
                    spineObject.setSlotColorTransform("glare_in_bucket", bucket, true)
                    applyFishAlpha(-1.0f)
                }
                if (!BuildFlags.lowQuality) {
                    // The ground tint rises and falls between 192 / 30 = 6.4 s and 449 / 30 ≈
                    // 14.97 s of track time.
                    val groundPulse = MathUtils.fadeInOut(192 / 30.0f, 449 / 30.0f, trackTime)
                    val ground = spineObject.requestColorTransform()
                    val addTransform = ColorTransform(1.0f, 0.9f, 0.3f, alpha * groundPulse * 0.5f)
                    landscapeView.context.applyLight(
                        ground,
                        actor.distanceMeters,
                        "ground"
                    )
                    // Each RGB entry gains the tint colour times its weight; with alpha 1 and
                    // groundPulse 1 the weight is 0.5, which adds 0.5, 0.45 and 0.15.
                    ground[0] += addTransform.values[0] * addTransform.values[3]
                    ground[1] += addTransform.values[1] * addTransform.values[3]
                    ground[2] += addTransform.values[2] * addTransform.values[3]
                    spineObject.applyColorTransform()
                }
            } else {
                spineObject.setSlotColorTransform(
                    "glare",
                    ColorMath.fromAlpha(0.0f),
                    true
                )
                spineObject.setSlotColorTransform(
                    "glare_in_bucket",
                    ColorMath.fromAlpha(0.0f)
                )
                spineObject.setSlotColorTransform(
                    "fish_in_bucket",
                    ColorMath.fromAlpha(-1.0f)
                )
            }
            // The track advances after the slot colours are set, so each frame's colours use the
            // track time from the start of that frame.
            updateTrack(0, delta)
        }
    }

    inner class FishingFailAction : PlayAnimationAction("fishing_fail") {
        private val label: String = "fishingFail"

        override val name: String get() = label

        override fun enter() {
            super.enter()
            // One junk item is drawn per fail and attached to both garbage slots.
            val junk = getJunkItems().random()
            for (slot in getGarbageSlots()) {
                spineObject.setAttachment(slot, junk)
            }
            applyBoxAlpha(1.0f)
            applyBoxAlpha(-1.0f)
        }
    }

    inner class FishingSleepAction : PlayAnimationAction(
        listOf("fishing_sleep_start", "fishing_sleep_idle", "fishing_sleep_end"),
        false,
        false
    ) {
        private val label: String = "fishing_idle_sleep"

        override val name: String get() = label
    }

    inner class StopFishingAction : PlayAnimationAction("fishing_finish") {
        private val label: String = "stopFishing"

        /**
         * Takes the outer scene explicitly and turns it to direction 1 when updateTrack invokes
         * the block.
         */
        private fun stopFishingStep(scene: GrandpaFishing) {
            scene.direction = 1
            scene.updateDirectionStatic()
        }

        override val name: String get() = label

        override fun enter() {
            // The scene faces direction 2 while the finish animation plays. The block passed to
            // updateTrack turns it to direction 1.
            direction = 2
            updateDirectionStatic()
            super.enter()
        }

        override fun update(delta: Float) {
            updateTrack(0, delta) {
                stopFishingStep(this@GrandpaFishing)
            }
        }
    }
}
