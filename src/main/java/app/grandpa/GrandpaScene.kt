/*
 * Gives the grandpa character actor its shared tuning, skins and home-entry behaviour, which the
 * concrete scenes build on. onInit runs onEnter and then setup, so a subclass's loading is done
 * before its actions are queued. onHomeIn picks a pose, gets a character track and door track from
 * getHomeInTrack, and keeps them in step. Pose 2 also makes the pig burst out through the door.
 * The stored pose later picks the exit animation in getHomeOutTrack. Each inner Action either
 * changes the skin and returns at once, or plays one animation on track 0 and advances it on each
 * update.
 */
package app.grandpa

import action.Action
import action.ReturnAction
import actors.ActorHandle
import character.CharacterActor
import character.LifePart
import platform.BuildFlags
import rs.lib.mp.spine.SpineObject
import animation.AnimationNames

sealed class GrandpaScene(id: String, val controller: GrandpaDirector, actor: ActorHandle, flags: Int) :
    CharacterActor(id, actor, flags) {

    /** The village's life part: the shared actors (the pig, the sled), the chickens. */
    protected val landscapeScene: LifePart
        get() = villageLandscape.lifePart

    /**
     * Read once at construction. The spine getter below goes through this reference on every
     * access.
     */
    private val pigActor = landscapeScene.pigActor

    private val spine: SpineObject
        get() = pigActor.spineObject

    /**
     * Set in onHomeIn and read in getHomeOutTrack, so the exit animation follows the entry pose:
     * 1, 2 or any other value.
     */
    var pose = 0

    init {
        actor.setMode(1)
        speedLimit = 50f
        walkFactor = 2.2f
        offsetY = 5f
        inertiaFactor = 54.687496f
        diagonalSpeedFactor = 17.187498f
        maxVelocity = 10.937499f
        setHomeOutMargin(600f / 1000f)
    }

    /**
     * Each read draws a new value from 0 to 2. Subclasses may fix it, as the testbed does with 2.
     */
    protected open val defaultPose: Int
        get() = seededRandom.nextInt(3)

    /**
     * Used as the play scale of the door animation and as the time scale of the pig's door
     * animation.
     */
    open val scale: Float
        get() = BuildFlags.baseScale() * 1.3f

    /** The director's pace: scales the speed of the scene's animations. */
    private var pace = 1f

    fun setPace(pace: Float) {
        this.pace = pace
    }

    /**
     * Example: a base of 1.2 with pace 0.5 gives 0.6.
     */
    override fun getBaseSpeedMultiplier(): Float = super.getBaseSpeedMultiplier() * pace

    /** The id of the director's rule for this scene. */
    fun getRuleId(): String = id

    /** Seconds the scene has run. */
    fun getDuration(): Float = elapsedTime

    /**
     * Forwards to the unsigned overload after converting the value with toUInt.
     */
    protected fun hasFlag(flag: Int): Boolean = hasFlag(flag.toUInt())

    override fun onInit() {
        super.onInit()
        // onEnter must run before setup, so that resources loaded in onEnter (such as the
        // umbrella) exist when setup queues actions.
        onEnter()
        setup()
    }

    /** Called once as the scene starts, before its first actions. */
    open fun onEnter() {
        pigActor.whenReady { _ -> }
    }


    override fun onHomeIn(silent: Boolean) {
        direction = 1
        updateDirectionStatic()
        // Carrying an item always forces pose 0, which is the plain entry.
        pose = if (isCarryingItem()) 0 else defaultPose
        val track = getHomeInTrack(pose)
        // Pose 2 gives 286/30 ≈ 9.53, pose 1 gives 3, and any other pose gives 1.
        val threshold =
            when (pose) {
                2 -> 286 / 30f
                1 -> 3f
                else -> 1f
            }

        setHomeInThreshold(threshold)
        val entry0 = playAnimation(0, track.first, false, silent)
        val entry1 = homeLocation.play(track.second, scale)
        // The character track and the door track are paired only when both entries started.
        if (entry0 != null && entry1 != null) {
            syncedTracks.add(Pair(entry0, entry1))
        }
        if (pose == 2) {
            pigActor.apply {
                this.isVisible = true
                direction = 2
                isFlipped = false
                worldX = this@GrandpaScene.actor.worldX
                worldY = this@GrandpaScene.actor.worldY
                // checkNotNull throws when there is no door. The extra 1 in z places the pig just
                // off the door's depth.
                worldZ = checkNotNull(homeLocation.door).worldZ + 1f
            }
            spine.setPlaying(true)
            // Draws 3, 4 or 5, because the upper bound 6 is excluded.
            val pigSound = seededRandom.nextInt(3, 6)
            // The delay is 120*1000/30 = 4000 ms, held as a Long.
            playVillageSoundDelayed(120 * 1000 / 30L, "pig$pigSound.ogg")
            val name = listOf("scene/open_door", "scene/open_door2").random()
            val entry2 = spine.setAnimation(0, name, false, true).apply {
                timeScale = this@GrandpaScene.scale
                runOnComplete {
                    pigActor.isVisible = false
                }
            }
            if (entry0 != null) {
                syncedTracks.add(Pair(entry0, entry2))

            }
            // Applies the door animation's first frame straight away, instead of on the next
            // update.
            spine.update(0f)
        }
        homeLocation.queue("idle", 1f, true)
    }

    /**
     * Returns the character's entry animation and the door prefix to go with it. Pose 1 and pose 2
     * each try their own animation and fall back to index 1 with "open_home_in" when the skeleton
     * lacks it. Carrying an item, or any other pose, goes straight to index 1. The final check
     * falls back to index 2. Example: pose 2 on a skeleton that has neither index 5 nor index 1
     * gives (index 2, "open_home_in").
     */
    override fun getHomeInTrack(pose: Int): Pair<String, String> {
        var track: String
        var prefix: String
        if (!isCarryingItem()) {
            when (pose) {
                1 -> {
                    track = AnimationNames.sceneAnimations()[0]
                    if (spineObject.getState().hasAnimation(track)) {
                        prefix = "open_home_in_scene"
                    } else {
                        track = AnimationNames.sceneAnimations()[1]
                        prefix = "open_home_in"
                    }
                }

                2 -> {
                    track = AnimationNames.sceneAnimations()[5]
                    if (spineObject.getState().hasAnimation(track)) {
                        prefix = "open_scene_pig2"
                    } else {
                        track = AnimationNames.sceneAnimations()[1]
                        prefix = "open_home_in"
                    }
                }

                else -> {
                    track = AnimationNames.sceneAnimations()[1]
                    prefix = "open_home_in"
                }
            }
        } else {
            track = AnimationNames.sceneAnimations()[1]
            prefix = "open_home_in"
        }

        if (!spineObject.getState().hasAnimation(track)) {
            track = AnimationNames.sceneAnimations()[2]
            prefix = "open_home_in"
        }

        return Pair(track, prefix)
    }

    /**
     * Maps pose 1, pose 2 and any other pose to pose animations 0, 1 and 2, using "home_out" when
     * the skeleton lacks that animation. The door prefix is then taken from the chosen track:
     * happy for 0, sad for 1, and plain for anything else, home_out included.
     */
    override fun getHomeOutTrack(silent: Boolean): Pair<String, String> {
        var track =
            when (pose) {
                1 -> {
                    AnimationNames.poseAnimations()[0]
                }

                2 -> {
                    AnimationNames.poseAnimations()[1]
                }

                else -> {
                    AnimationNames.poseAnimations()[2]

                }
            }
        if (!spineObject.getState().hasAnimation(track)) {
            track = "home_out"
        }
        var prefix = track.let {
            when (track) {
                AnimationNames.poseAnimations()[0] -> {
                    "open_home_out_happy"
                }

                AnimationNames.poseAnimations()[1] -> {
                    "open_home_out_sad"
                }

                else -> {
                    "open_home_out"
                }

            }
        }

        // The comparison with true also catches a missing door or spine state, and falls back to
        // the plain prefix in that case too.
        if (homeLocation.door?.spineObject?.state?.hasAnimation(prefix) != true) {
            prefix = "open_home_out"
        }
        return Pair(track, prefix)
    }

    override fun getTransitionPath(cur: String, next: String): Array<String>? {
        // When leaving water or any pose animation, only a move to walk/0 gets a path (through
        // walk/start). Any other next animation gets null, and the base class is not asked.
        return if (cur == "swimming/get_out_of_water") {
            if (next == "walk/0") {
                arrayOf("walk/start")
            } else {
                return null
            }
        } else if (cur in AnimationNames.poseAnimations()) {
            if (next == "walk/0") {
                arrayOf("walk/start")
            } else {
                return null
            }

        } else {
            super.getTransitionPath(cur, next)
        }
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        if (next == "umbrella/end_left") return 0f
        return super.getTransitionDelay(cur, next)
    }

    override fun getAnimationSpeed(track: Int, name: String): Float {
        // walk/start always plays at 0.75 speed.
        if (name == "walk/start") return 0.75f
        return super.getAnimationSpeed(track, name)
    }

    override fun getRotationAnimation(walkAnim: String, flipX: Boolean): String? {
        // For the listed animations a flipped sprite turns through rotation/0, and an unflipped
        // one needs no rotation.
        return if (walkAnim == "walk/0" ||
            walkAnim == "walk/45" ||
            walkAnim == "run/run" ||
            walkAnim in AnimationNames.poseAnimations() ||
            walkAnim == "umbrella/start_left" ||
            walkAnim == "umbrella/end_left" ||
            walkAnim == "joy/joy_jump" ||
            walkAnim == "stretch"
        ) {
            if (flipX) {
                "rotation/0"
            } else {
                null
            }
        } else if (walkAnim == "walk/from_45") {
            // walk/from_45 works the other way round: only the unflipped case rotates.
            if (!flipX) {
                "rotation/from_45"
            } else {
                null
            }
        } else {
            super.getRotationAnimation(walkAnim, flipX)
        }
    }

    override fun reset() {
        super.reset()
        pigActor.isVisible = false
        detachItem("umbrella")
    }

    override fun doTick(dt: Long) {
        super.doTick(dt)
        // This check runs only during HomeInState. A missing track 0 also ends the current action
        // with a return.
        if (stateClass == HomeInState::class) {
            // hide the pig once track 0 has finished or is gone
            val entry = trackAnimations()[0]
            if (entry == null) {
                pigActor.isVisible = false
                setAction(ReturnAction())
            } else if (entry.isComplete()) {
                pigActor.isVisible = false
            }
        }
    }

    protected fun loadUmbrella() {
        loadSkeleton("umbrella", "animation", 1f)
    }

    inner class SkelManSkin : Action() {
        override val name: String = "skelMan"

        override fun enter() {
            // Track 0's name is cleared before the skeleton is swapped. Subclasses queue this
            // action before any skin action, so the skins apply to this skeleton.
            trackNames[0] = ""
            spineObject.setSkeleton("grandpa.skel")
            updateTurnFlags()
            setAction(ReturnAction())
        }
    }

    inner class NakedSkin : Action() {
        override val name: String = "skinNaked"

        override fun enter() {
            spineObject.getSkeleton().setSkin(
                listOf(
                    "naked_flowers",
                    "naked_gray",
                    "naked_strip",
                ).random(),
            )
            // Resetting to the setup pose after a skin change makes the new skin's attachments
            // show.
            spineObject.getSkeleton().setToSetupPose()
            applySkinColor(false)
            setAction(ReturnAction())
        }
    }

    inner class UmbrellaCloseAction : Action() {
        override val name: String = "umbrellaClose"

        /**
         * The umbrella is taken off the hand before the closing animation plays, and update
         * advances only track 0.
         */
        override fun enter() {
            actor.isVisible = true
            detachItem("umbrella")
            playAnimation(0, "umbrella/end_left", false)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }
    }

    inner class UmbrellaOpenAction : Action() {
        override val name: String = "umbrellaOpen"

        override fun enter() {
            actor.isVisible = true
            playAnimation(0, "umbrella/start_left", false)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt) {
                // Frame callback attaches the umbrella during the start animation; the 0.93f
                // argument is attachItemToHand's ost.
                attachItemToHand(0, 0, "umbrella", null, 0f, 0.93f)
            }
        }
    }

    inner class DefaultSkin : Action() {
        override val name: String = "skinDefault"

        override fun enter() {
            // The season string is used as the skin name directly. Skin colour is applied only for
            // seasons whose name starts with "winter".
            val season = controller.season
            spineObject.getSkeleton().setSkin(season)
            spineObject.getSkeleton().setToSetupPose()
            applySkinColor(season.startsWith("winter"))
            setAction(ReturnAction())
        }
    }

    inner class SportHatSkin : Action() {
        override val name: String = "skinSportHat"

        override fun enter() {
            spineObject.getSkeleton().setSkin("sport2")
            spineObject.getSkeleton().setToSetupPose()
            applySkinColor(true)
            setAction(ReturnAction())
        }
    }

    inner class SportHeadbandSkin : Action() {
        override val name: String = "skinSportHeadband"

        override fun enter() {
            spineObject.getSkeleton().setSkin("sport")
            spineObject.getSkeleton().setToSetupPose()
            applySkinColor(true)
            setAction(ReturnAction())
        }
    }

    /**
     * Gives every listed slot the same eight values: 1, 1, 1 and f, followed by four zeros. A
     * false argument makes the fourth value 0.
     */
    protected fun applySkinColor(apply: Boolean) {
        val f = if (apply) 1f else 0f
        val cv = floatArrayOf(
            1f, 1f, 1f, f,
            0f, 0f, 0f, 0f,
        )
        for (slotName in AnimationNames.slotNames()) {
            spineObject.setSlotColorTransform(slotName, cv)
        }
    }


    inner class StretchAction : Action() {
        override val name: String = "stretch"

        override fun enter() {
            actor.isVisible = true
            playAnimation(0, "stretch", false)
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }
    }
}
