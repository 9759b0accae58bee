package app.grandpa

import app.grandpa.HorseScene as CharacterController
import action.Action
import action.EndAction
import action.IdleAction
import action.RouteAction
import character.CharacterActor
import color.ColorMath
import lighting.applyLight
import math.ColorTransform
import math.MathUtils
import geom.Vec2
import actors.ActorHandle

class WinterFishingScene(controller: CharacterController, actor: ActorHandle, i: Int) :
    GrandpaScene("grandpa_winter_fishing", controller, actor, i) {
    private val animationNames = arrayOf(
        "winter_fishing/start",
        "winter_fishing/drill_hole",
        "winter_fishing/start_2",
        "winter_fishing/finish",
        "winter_fishing/idle",
        "winter_fishing/success",
        "winter_fishing/fail",
    )
    private var fishTimeScale = 1f / scale
    private var selectedItem: String = ""

    override fun onEnter() {
        super.onEnter()
        val bucketActor = ActorHandle(landscapeOwner)
        bucketActor.setVisible(false)
        bucketActor.setName("bucket")
        bucketActor.setAssetDir("grandpa")
        bucketActor.setAtlasName("grandpa")
        bucketActor.setSkeletonFiles(arrayOf("bucket.skel"))
        bucketActor.setDefaultAnimation("animation")
        bucketActor.setScale(1.0f)
        // The scene may be disposed before the skeleton loads; the bucket is added only while it
        // is alive.
        bucketActor.load { _ ->
            if (!landscapeScene.isDisposed) {
                landscapeScene.container.addChild(bucketActor)
            }
        }
    }

    override fun getAnimationSpeed(i: Int, name: String): Float {
        if (animationNames.contains(name)) {
            return fishTimeScale
        }
        return super.getAnimationSpeed(i, name)
    }

    override fun setAction(v: Action) {
        // Clears the catch and glare slots so a previous round's fish or trash does not remain
        // visible.
        spineObject.setAttachment("garbage", "")
        spineObject.setAttachment("fish", "")
        spineObject.setAttachment("fx_0003_glare_3", "")
        super.setAction(v)
    }

    override fun setup() {
        addAction(SkelManSkin())
        addAction(DefaultSkin())
        if (isTrackSet(1)) {
            spawnStatic(18)
        } else {
            addHomeOutSpawn()
        }
        addScript(RouteAction(40))
        addAction(TurnState(1))
        addScript(BucketAction(0))
        addScript(BucketAction(1))
        addScript(BucketAction(2))
        attachItemToHand2(
            1,
            1,
            "bucket",
            null,
            0f,
            1f,
            Vec2(0f, -40f)
        )
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // Start, success and fail cut in with no transition delay.
        if (listOf(animationNames[0], animationNames[5], animationNames[6]).contains(next)) {
            return 0f
        }
        return super.getTransitionDelay(cur, next)
    }

    override fun runSpeed() {
        // Past 180, the finish step runs and grandpa walks home instead of casting again.
        if (elapsedTime > 180) {
            addScript(BucketAction(3))
            addScript(RouteAction(2))
            addScript(IdleAction())
            addAction(HomeInState())
            addScript(EndAction())
        } else {
            // The loop below queues BucketAction(4) i + 1 times, e.g. i = 2 gives three idle
            // loops.
            val i = lazyBody.nextInt(1, 3)
            if (i >= 0) {
                var i2 = 0
                while (true) {
                    addScript(BucketAction(4))
                    if (i2 == i) break
                    i2++
                }
            }
            // A roll of 0 queues the trash ending (step 6); any other value queues a fish (step
            // 5).
            if (lazyBody.nextInt(3) == 0) {
                addScript(BucketAction(6))
            } else {
                addScript(BucketAction(5))
            }
        }
    }

    companion object {
        private val trashItems = listOf("banka", "boot", "cola")
        private val fishTypes = listOf("fish_1", "fish_2", "fish_3", "gold_fish")

        val trashList: List<String>
            get() = trashItems
        val fishList: List<String>
            get() = fishTypes
    }

    inner class BucketAction(private val step: Int) : Action() {
        private val label = "action($step)"
        override fun enter() {
            // Each step plays the animation at the same index: 0 start, 3 finish, 4 idle, 5
            // success, 6 fail.
            this@WinterFishingScene.playAnimation(0, animationNames[step], false)
            when (step) {
                // The held bucket is dropped at the start; step 3 reattaches it once the finish
                // track ends.
                0 -> detachItem("bucket")
                5 -> {
                    selectedItem = fishList.random()
                    spineObject.setAttachment("fish", selectedItem)
                    // Only the last entry, the gold fish, switches on the glare attachment.
                    if (selectedItem == fishList.last()) {
                        spineObject.setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
                    }
                }
                6 -> spineObject.setAttachment("garbage", trashList.random())
            }
        }

        override val name: String get() {
            return label
        }

        override fun update(delta: Float) {
            // The last fish is the gold one: it glares for a while and casts a warm glow
            if (step == 5 && selectedItem == fishList.last()) {
                // 185/30 ≈ 6.17 s of track time; past this the fish and glare slot tints are no
                // longer set.
                val glareEndTime = 185 / 30.0f
                // Throws if track 0 has no animation while the gold fish plays.
                val track0 = checkNotNull(trackAnimations[0])
                val contrastFishRatio = MathUtils.ramp(elapsedTime, 60.0f, 0.5f)
                val lightTransform = ColorMath.copy(spineObject.requestColorTransform())
                landscapeView.context.applyLight(lightTransform, actor.distanceMeters, "light")
                val fishTransform = ColorMath.multiply(lightTransform, ColorTransform(1f, 1f, 1f, contrastFishRatio))
                val trackTime = track0.trackTime
                if (trackTime < glareEndTime) {
                    val glareTransform = ColorMath.multiply(fishTransform, ColorTransform(1f, 1f, 1f, 0.75f))
                    spineObject.setSlotColorTransform("fish", fishTransform, true)
                    spineObject.setSlotColorTransform("fx_0003_glare_3", glareTransform, true)
                }
                val start = 64f / 30.0f
                val finish = 213f / 30.0f
                // Frames 64 to 213 at 30 per second (≈2.13 s to 7.1 s). Midway, at ≈4.62 s, the
                // ratio is 0.5, so the glow alpha is contrastFishRatio * 0.25.
                val calcFrameRatio = MathUtils.normalize(start, finish, trackTime)
                val prev = spineObject.requestColorTransform()
                val src = ColorTransform(1f, 0.9f, 0.3f, contrastFishRatio * calcFrameRatio * 0.5f)
                // Ground lighting goes in first so the warm glow below is added on top of it
                // rather than replaced.
                landscapeView.context.applyLight(prev, actor.distanceMeters, "ground")
                // Additive tint: each channel gains its src colour times src alpha, so red grows
                // most and blue least.
                prev[0] = prev[0] + src.values[0] * src.values[3]
                prev[1] = prev[1] + src.values[1] * src.values[3]
                prev[2] = prev[2] + src.values[2] * src.values[3]
                spineObject.applyColorTransform()
            }
            updateTrack(0, delta) {
                if (this@BucketAction.step == 3) {
                    this@WinterFishingScene.attachItemToHand2(
                        1,
                        1,
                        "bucket",
                        null,
                        0f,
                        1f,
                        Vec2(0f, -40f)
                    )
                }
            }
        }
    }
}
