/*
 * Drives a Spine-animated character whose body animation plays on track 0, and keeps the other
 * tracks in step with it. Tracks 1 and 2 play hand poses for attached items, and tracks 3 and 4
 * play head poses. Footstep sounds come from "step" events that the track-0 listener receives with
 * track index 5. Body turns step between the 0, 45, 90, from_45 and from_90 walk angles using
 * transition tables. A facing flip plays a rotation animation before updateDirection is called.
 * Nested Action states script entering and leaving the home door, spawning and turning. Each state
 * ends by calling finish() or by starting a ReturnAction.
 */
package character

import action.Action
import action.IdleAction
import action.ReturnAction
import anim.AnimationFrames
import animation.AnimationNames
import nav.Direction
import platform.BuildFlags
import geom.Vec2
import home.HomeAssetPaths
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin
import rs.core.p
import rs.core.severe
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import random.RandomHelper
import actors.ActorHandle
import lighting.applyLight
import runtime.Platform

abstract class CharacterActor(id: String, actor: ActorHandle, flags: Int) : SpineVillageActor(id, actor, flags.toUInt()) {

    /**
     * Watches track 0 while the character walks into the home door. The state ends by starting a
     * ReturnAction once the clip completes or track 0 becomes empty.
     */
    open inner class HomeInState : Action() {
        override val name = "homeIn"

        override fun update(step: Float) {
            // A null entry means track 0 has nothing playing, so the state cannot wait on a clip
            // and returns at once.
            val entry = trackAnimations()[0]
            if (entry == null) {
                startAction(ReturnAction())
            } else {
                val animationName = entry.animationName
                val homeInAnims = AnimationNames.homeIn + getHomeInAnimation().first
                // Track time counts only while track 0 plays one of the home-in names from
                // AnimationNames or the subclass's first home-in track. Any other clip reads as 0,
                // so it can never pass the threshold.
                val trackTime = if (homeInAnims.contains(animationName)) entry.trackTime else 0f
                // With the default threshold of 1, a track time of 1.2 lifts pseudoZ to one above
                // homePseudoZ, while 0.8 leaves it unchanged. setHomeInThreshold moves this point.
                if (trackTime > getHomeInThresholdValue()) {
                    actor.pseudoZ = VillageLandscape.homePseudoZ + 1f
                }
                // On completion the character is hidden and its pseudoZ is cleared to NaN, in the
                // same step that starts the ReturnAction.
                if (entry.isComplete) {
                    startAction(ReturnAction())
                    actor.pseudoZ = Float.NaN
                    actor.isVisible = false
                }
            }
        }

        /**
         * Home-in is played facing direction 1. If the character faces the other way, it first
         * walks and flips, and onHomeIn runs only from the flip's completion callback.
         */
        override fun enter() {
            if (direction != 1) {
                setDirection(1)
                walk()
                flipAnimation(true, "walk/0") { onFlipDone(this@CharacterActor) }
            } else {
                onHomeIn()
            }
        }

        /**
         * Order matters here: updateDirection applies the facing set in enter before onHomeIn
         * picks the home-in clip.
         */
        private fun onFlipDone(owner: CharacterActor) {
            owner.updateDirection()
            owner.onHomeIn()
        }
    }

    /**
     * Places the character at the home entrance, plays the exit clip on track 0 and on the door,
     * and finishes shortly before the clip ends. A side of 1 makes the character turn to direction
     * 1 at the end; any other value keeps direction 2.
     */
    inner class HomeOutState(private val side: Int = 2) : Action() {
        override val name = "homeOut"

        override fun update(step: Float) {
            val entry = trackAnimations()[0]
            if (entry == null) {
                finish()
            } else {
                // After the default threshold of 1, the character drops from the door's
                // pseudo-depth back to homeWorldZ, and pseudoZ is cleared to NaN.
                if (entry.trackTime > getHomeOutThresholdValue()) {
                    actor.worldZ = VillageLandscape.homeWorldZ
                    actor.pseudoZ = Float.NaN
                }
                // Example: with a duration of 2 and the default margin of 0.1, the state finishes
                // once track time passes 1.9, or earlier if the entry reports complete.
                val trackDuration = entry.trackDuration
                // finish slightly before the end of the animation
                if (entry.isComplete || entry.trackTime > trackDuration - getHomeOutMarginValue()) {
                    actor.worldZ = VillageLandscape.homeWorldZ
                    // enter always faces direction 2, so only side 1 needs a turn here, applied
                    // right away with updateDirection before finishing.
                    if (side == 1) {
                        setDirection(1)
                        updateDirection()
                    }
                    finish()
                }
            }
        }

        /**
         * Only the X of the copied entrance position is used. Z is forced to homeWorldZ, and
         * pseudoZ is set one above homePseudoZ so the character draws at the door's depth until
         * the threshold in update.
         */
        override fun enter() {
            setDirection(2)
            updateDirection()
            val position = homeLocation.getEntrance(2).copy()
            actor.worldX = position.data[0]
            actor.worldZ = VillageLandscape.homeWorldZ
            actor.pseudoZ = VillageLandscape.homePseudoZ + 1f
            actor.isVisible = true
            // The first name of the pair plays once on body track 0. The second plays on the home
            // door, which then queues its "idle" clip at the same base speed.
            val anims = getHomeOutAnimation(side == 1)
            playAnimation(0, anims.first, false, false)
            homeLocation.play(anims.second, getBaseSpeedMultiplier())
            homeLocation.queue("idle", getBaseSpeedMultiplier(), true)
        }
    }

    /**
     * Calls spawn and finishes in the same enter call, so it takes no update frames.
     */
    inner class SpawnState : Action() {
        override val name = "spawn"

        override fun enter() {
            spawn()
            finish()
        }
    }

    /**
     * Turns the character to side 1 or 2. The state finishes once the flip animation reports done;
     * it finishes at once if the character already faces that side.
     */
    inner class TurnState(private val turnSide: Int) : Action() {
        override val name = "turn(${Direction.nameOf(turnSide)})"

        init {
            // Any side other than 1 or 2 throws IllegalArgumentException when the state is
            // constructed.
            require(listOf(1, 2).contains(turnSide))
        }

        override fun enter() {
            // The character is made visible even when no turn is needed.
            actor.isVisible = true

            if (turnSide == this@CharacterActor.direction) {
                finish()
                return
            }

            setDirection(turnSide)
            walk()
            // The new direction is stored first, but it is applied to the skeleton only in the
            // flip callback, through updateDirection.
            flipAnimation(true, "walk/0") { onTurnFlipped(this@CharacterActor, this) }
        }

        private fun onTurnFlipped(parent: CharacterActor, state: TurnState) {
            parent.updateDirection()
            // finish is not called inside the animation callback. It is scheduled on the main
            // thread with zero delay, so it runs as a later task. checkNotNull throws if no main
            // thread is set.
            checkNotNull(Platform.mainThread).schedule({ onTurnComplete(state) }, 0L)
        }

        private fun onTurnComplete(state: TurnState) {
            state.finish()
        }
    }

    /**
     * Set by attachItemToHand to the carry type, or to 2 when type-0 items sit in both hands. A
     * value of 0, 2 or anything else picks the hand-carry, centre-carry or lowered poses in
     * getHandAnimation. Values 2 and 3 stop onChangeDirection from swapping hands.
     */
    private var carryState: Int = 0

    /**
     * When true, onChangeDirection leaves attachments and hand tracks untouched; subclasses set it
     * through setFlipSuppressed.
     */
    private var flipSuppressed: Boolean = false
    /**
     * Slot and bone for carry type 3, set by setItemSlots. A carry-type-3 attach throws
     * IllegalStateException while either one is still null.
     */
    private var itemSlot: String? = null
    private var itemBone: String? = null
    /**
     * Countdown, in the dt units of updateActor, used only in TARGET head mode. When it reaches
     * zero, the head falls back to RANDOM.
     */
    private var headTimer: Int = 0
    private var headTarget: Actor? = null
    /**
     * Track-time thresholds and the end margin read by the home states; the subclass setters
     * change them.
     */
    private var homeInThreshold = 1f
    private var homeOutThreshold = 1f
    private var homeOutMargin = 0.1f
    private var walkSpeedScale = 1f
    /**
     * Index 0 and 1 are the two hands and map to animation tracks 1 and 2. They are swapped
     * together with the slots when the character flips.
     */
    private var itemAttached = arrayOf(false, false)
    /**
     * Selects which head-animation scheme playAnimation and updateActor drive; see the
     * HeadVariation entries.
     */
    private var headVariation = HeadVariation.RANDOM
    /**
     * Blend time that getTransitionDelay returns for head clips.
     */
    private var defaultBlend: Float = 0.3f

    /**
     * Angle-change walk clips. runTransitionAnimations checks whether track 0 is playing one of
     * these.
     */
    private val walkAnimations: List<String> = listOf(
        "walk/0_to_45",
        "walk/0_to_from_45",
        "walk/0_to_90",
        "walk/0_to_from_90",
        "walk/45_to_0",
        "walk/45_to_90",
        "walk/90_to_0",
        "walk/90_to_45",
        "walk/from_45_to_0",
        "walk/from_45_to_from_90",
        "walk/from_90_to_0",
        "walk/from_90_to_from_45"
    )

    /**
     * Runs before the property initializers declared below it, such as targets, because Kotlin
     * runs initializers and init blocks in source order.
     */
    init {
        this.setMoveSpeed(10f)
        this.setTurnMode(TurnMode.BY_ANIMATION)
        walk()
    }

    private val targets = ArrayList<ActorHandle>()
    /**
     * Created on first access, so landscapeView must be usable by the time a home state first
     * touches the door.
     */
    protected val homeLocation by lazy { HomeDoor(landscapeView) }

    /**
     * Subclasses return a pair of animation names. HomeInState takes the first as the extra
     * track-0 name that counts toward the threshold.
     */
    abstract fun getHomeInTrack(index: Int = 0): Pair<String, String>

    /**
     * The first name plays on the character and the second on the home door. The flag is true when
     * HomeOutState's side is 1.
     */
    abstract fun getHomeOutTrack(flipped: Boolean): Pair<String, String>

    private fun getHomeInAnimation(index: Int = 0) = getHomeInTrack(index)

    private fun getHomeOutAnimation(flipped: Boolean) = getHomeOutTrack(flipped)

    private fun startAction(action: Action) = setAction(action)

    /**
     * Multiplied with rotationTimeScale to set the playback speed of flip animations in
     * playFlipAnimation.
     */
    private val timeScale get() = getBaseSpeedMultiplier()

    private val timeScaleFactor get() = rotationTimeScale

    /**
     * Called once the character faces direction 1, either directly from HomeInState.enter or after
     * its flip.
     */
    abstract fun onHomeIn(direct: Boolean = false)

    /**
     * Queues three actions in order: idle first, then spawn, then the home exit from the given
     * side.
     */
    protected fun addHomeOutSpawn(side: Int = 2) {
        this.addAction(IdleAction())
        addAction(SpawnState())
        addAction(HomeOutState(side))
    }

    /**
     * Picks the slot and bone from the carry type and hand, and rotates the offset by the
     * attachment angle. It then attaches either the given skeleton or the item by name, and
     * records which hand holds it and the resulting carryState.
     */
    fun attachItemToHand(hand: Int, carryType: Int, itemName: String, skeleton: Actor?, mass: Float, scale: Float, offset: Vec2 = Vec2(0f), startOffset: Vec2 = Vec2(0f), mixDuration: Float = 0f, rot: Float = 0f) {
        // Carry type 2 uses center_obj for hand 0 and an empty name for hand 1. Type 3 uses the
        // configured slot and throws if it was never set. Every other type uses object_l for hand
        // 0 and object_r otherwise.
        val slotName = when (carryType) {
            2 -> if (hand == 0) "center_obj" else ""
            3 -> this.itemSlot
            else -> if (hand == 0) "object_l" else "object_r"
        } ?: throw IllegalStateException("Required value was null.")
        val boneName = when (carryType) {
            2 -> if (hand == 0) "center_obj" else ""
            3 -> itemBone
            else -> if (hand == 0) "object_l" else "object_r"
        } ?: throw IllegalStateException("Required value was null.")

        // Hand slots get an extra 90 degrees on top of rot; centre and custom slots use rot as
        // given.
        val angle = rot + (if (carryType == 2 || carryType == 3) 0f else 90f)

        val ph = Math.PI.toFloat() / 180

        // rotate the offset by the attachment angle
        val sinAngle = sin(angle * ph)
        val cosAngle = cos(angle * ph)
        // Example: carry type 0 with rot 0 gives an angle of 90, so an offset of (10, 0) becomes
        // (about 0, 10).
        val x = offset.data[0] * cosAngle - offset.data[1] * sinAngle
        val y = offset.data[0] * sinAngle + offset.data[1] * cosAngle

        // The rotated values are written back into the caller's Vec2. A vector passed in is
        // therefore changed, while the default is a new Vec2 on each call.
        offset.data[0] = x
        offset.data[1] = y


        if (BuildFlags.debug && isDebugEnabled) {
            p("===${actor.name}.attachItemToHand(slot=$slotName bone=$boneName item=$itemName angle=$angle)")
        }

        // A non-null skeleton must be an ActorHandle, or check throws IllegalStateException.
        if (skeleton != null) {
            check(skeleton is ActorHandle)
            attachSkeletonToSlot(slotName, boneName, mass, scale, angle, startOffset.data[0], startOffset.data[1], offset.data[0], offset.data[1], mixDuration, true, skeleton)
        } else {
            attachSkeletonToSlot(slotName, boneName, mass, scale, angle, startOffset.data[0], startOffset.data[1], offset.data[0], offset.data[1], mixDuration, true, itemName)
        }
        itemAttached[hand] = true
        // Only type-0 carries can combine: once both hands hold items, the state becomes 2 instead
        // of 0. Any other carry type overwrites carryState directly.
        if (carryType == 0) {
            if (itemAttached[0] && itemAttached[1]) {
                carryState = 2
                return
            }
        }
        carryState = carryType
    }

    protected fun getTargets(): ArrayList<ActorHandle> {
        return this.targets
    }

    fun getWalkAnimations(): List<String> {
        return this.walkAnimations
    }

    protected fun isCarryingItem(): Boolean {
        return itemAttached[0] || itemAttached[1]
    }

    /**
     * Returns the rotation clip used to flip from the given body animation, or null. Default
     * actions flip only backward, with rotation/0. The /45 animation flips only backward, and the
     * /from_45 animation only forward. Each falls back to rotation/0 when the skeleton lacks its
     * own clip.
     */
    protected open fun getRotationAnimation(walkAnim: String, backward: Boolean): String? {
        var rotAnim: String? = null

        if (defaultActions.contains(walkAnim)) {
            if (backward) rotAnim = "rotation/0"
        } else if (walkAnim == animationBase + "/45") {
            if (backward) rotAnim = if (spineObject.state.hasAnimation("rotation/45")) "rotation/45"
            else "rotation/0"
        } else if (walkAnim == animationBase + "/from_45") {
            if (!backward) rotAnim = if (spineObject.state.hasAnimation("rotation/from_45")) "rotation/from_45"
            else "rotation/0"
        }
        return rotAnim
    }

    protected fun getHeadTarget(): Actor? {
        return this.headTarget
    }

    /**
     * Skipped for carry states 2 and 3 and while flips are suppressed. Otherwise items in object_l
     * and object_r trade sides. When swapAnimations is true, the hand tracks are replaced by their
     * mirrored clips and the hand flags are swapped to match.
     */
    override fun onChangeDirection(swapAnimations: Boolean) {
        val t = this.carryState
        if (t != 2 && t != 3 && !this.flipSuppressed) {

            if (BuildFlags.debug && isDebugEnabled) {
                p("===${actor.name}.onChangeDirection(swapAnimations=$swapAnimations)")
            }

            for (entry in this.attachments.entries) {
                val oldSlot = entry.value.slot
                // Only attachments whose slot and bone are both object_l, or both object_r, are
                // swapped; every other attachment is skipped.
                if (entry.value.slot == "object_l" && entry.value.bone == "object_l") {
                    entry.value.slot = "object_r"
                    entry.value.bone = "object_r"
                } else if (entry.value.slot != "object_r" || entry.value.bone != "object_r") {
                    continue
                } else {
                    entry.value.slot = "object_l"
                    entry.value.bone = "object_l"
                }

                if (BuildFlags.debug && isDebugEnabled) {
                    p("===${actor.name}.attachItemToHand(slot=${entry.value.slot} bone=${entry.value.bone} angle=${entry.value.angBias})")
                }

                val handle = entry.value.obj

                // Entries without a skeleton object keep their new slot and bone names but are not
                // re-attached in the spine object.
                if (handle == null) continue

                // The skeleton is removed from the old slot before it is attached to the new one.
                spineObject.removeSkeletonFromSlot(oldSlot)
                spineObject.attachSkeletonToSlot(
                    entry.value.slot,
                    entry.value.bone,
                    entry.value.mass,
                    entry.value.scale,
                    entry.value.angBias,
                    entry.value.sx,
                    entry.value.sy,
                    entry.value.x,
                    entry.value.y,
                    entry.value.mixDuration,
                    entry.value.discardSlot,
                    handle
                )
            }

            if (swapAnimations) {
                // hand tracks swap sides, so their animations are mirrored
                val anims = arrayOf(this.trackNames()[2], this.trackNames()[1])
                val count = anims.size
                var index = 0
                while (index < count) {
                    anims[index] = AnimationFrames.mirror(anims[index])
                    ++index
                }

                // Instant mix makes getTransitionDelay return 0, so the stop and replay below
                // switch the hand tracks without blending.
                this.setInstantMix(true)

                // Only tracks whose hand holds an item are stopped, and the flags are still in
                // their pre-swap order at this point.
                for (i in 0 until 2) {
                    if (this.itemAttached[i]) {
                        this.stopAnimation(i + 1, 0.0f)
                    }
                }

                // Swaps the two flags. Because anims was built from track 2 then track 1, anims[i]
                // is the mirrored clip of the hand that now holds index i.
                itemAttached[0] = itemAttached[1].also { itemAttached[1] = itemAttached[0] }

                // Example: an item in hand 1 moves to index 0, so the mirror of track 2's clip now
                // plays on track 1.
                for (i in 0 until 2) {
                    if (this.itemAttached[i]) {
                        val leftRight = this.isLeftRightTransition(anims[i])
                        // Left-to-right carry transitions are played once and in reverse; every
                        // other mirrored pose loops.
                        this.playAnimation(i + 1, anims[i], !leftRight, false, leftRight)
                    }
                }

                this.setInstantMix(false)
            }

        }
    }

    /**
     * The base class's answer wins. Otherwise a one-entry path is chosen from the walk-angle pairs
     * listed here, and any other pair gives null.
     */
    override fun getFlipTransitions(cur: String, next: String): Array<String>? {
        val transitions = super.getFlipTransitions(cur, next)
        if (transitions != null) return transitions
        if (defaultActions.contains(cur)) {
            // For default actions, only the 90 and from_90 targets have a flip transition here.
            if (next == animationBase + "/90") return arrayOf(animationBase + "/0_to_90")
            if (next == animationBase + "/from_90") return arrayOf(animationBase + "/0_to_from_90")
        } else if (cur == animationBase + "/45") {
            if (next == animationBase + "/45") return arrayOf(animationBase + "/45_to_flip_45")
        } else if (cur == animationBase + "/from_45") {
            if (next == animationBase + "/from_45") return arrayOf(animationBase + "/from_45_to_flip_from_45")
        } else if (cur == animationBase + "/90") {
            if (next == animationBase + "/45") return arrayOf(animationBase + "/90_to_flip_45")
            if (next == animationBase + "/from_45") return arrayOf(animationBase + "/90_to_0")
        } else if (cur == animationBase + "/from_90") {
            if (next == animationBase + "/45") return arrayOf(animationBase + "/from_90_to_0")
            if (next == animationBase + "/from_45") return arrayOf(animationBase + "/from_90_to_flip_from_45")
        }
        return null
    }

    /**
     * Plays on the requested track and, for track 0, also keeps the dependent tracks in step.
     * Tracks 1 and 2 get the matching hand clips, and footstep events are hooked. Head tracks 3
     * and 4 are restarted or stopped depending on the new body animation.
     */
    override fun playAnimation(track: Int, name: String, loop: Boolean, queue: Boolean, reverse: Boolean, delay: Float, mix: Float): SpineTrackEntry? {

        // The previous track name is read before super replaces it, because the head logic below
        // compares the old and new hand prefixes.
        val cur = trackNames()[track]
        val entry = super.playAnimation(track, name, loop, queue, reverse, delay, mix)

        if (track == 0) {
            if (entry != null) {
                // Only clips under animationBase get the footstep listener.
                if (name.startsWith("$animationBase/")) {
                    entry.setListener { state, trackIndex, type, event -> this.onFootstepEvent(state, trackIndex, type, event) }
                }
            }

            // Example: a type-0 carry in hand 0 with name "walk/45" plays
            // "tracks/hand/45/hand_carry_left" on track 1. A hand with no item gets an empty name,
            // and its track fades out over 0.2.
            for (i in 0..1) {
                val hand = this.getHandAnimation(name, i)
                if (entry == null || hand == "") {
                    this.stopAnimation(i + 1, 0.2f)
                } else if (queue) {
                    val previous = entry.listener
                    entry.setListener { state, trackIndex, type, event ->
                        previous?.invoke(state, trackIndex, type, event)
                        replayTrack(
                            i,
                            hand,
                            loop,
                            reverse,
                            delay,
                            state,
                            trackIndex,
                            type,
                            event
                        )
                    }
                } else {
                    // NaN as the mix argument is passed through to the base class for hand tracks.
                    super.playAnimation(i + 1, hand, loop, false, reverse, delay, Float.NaN)
                }
            }

            // The head restarts when track 3 is empty, or when the old and new body clips have
            // different non-null hand prefixes. Otherwise the running head animation is left
            // alone.
            if (entry != null && this.shouldTrackHead(name)) {
                val curPrefix = this.getHandTrackPrefix(cur)
                val nextPrefix = this.getHandTrackPrefix(name)
                if (this.trackNames()[3].length == 0 || (curPrefix != null && nextPrefix != null && nextPrefix != curPrefix)) {
                    // NONE and TARGET start nothing here; TARGET is driven frame by frame from
                    // updateActor instead.
                    when (this.headVariation) {
                        HeadVariation.NONE,
                        HeadVariation.TARGET -> {
                        }

                        HeadVariation.RANDOM -> {
                            this.updateHeadAnimation(true)
                            return entry
                        }

                        HeadVariation.RANDOM_FORWARD -> {
                            this.playHeadAnimationForward()
                            return entry
                        }
                    }
                }
            } else {
                // Reached when super returned no entry or the new clip does not track the head;
                // both head tracks fade out over 0.08.
                this.stopAnimation(3, 0.08f)
                this.stopAnimation(4, 0.08f)
            }
        }
        return entry
    }

    /**
     * Rotation clips and base-walk transitions containing "_to_" keep the head still; subclasses
     * can widen or narrow this.
     */
    protected open fun shouldTrackHead(baseAnim: String): Boolean {
        return !baseAnim.startsWith("rotation/") && !this.isWalkTransition(baseAnim)
    }

    protected fun getHomeInThresholdValue(): Float {
        return this.homeInThreshold
    }

    protected fun getHomeOutMarginValue(): Float {
        return this.homeOutMargin
    }

    protected fun getHomeOutThresholdValue(): Float {
        return this.homeOutThreshold
    }

    /**
     * The checks run in order and the first match wins. Example: cur "rotation/0" with next
     * "walk/0" returns 0.3. A swap from "…/hand_carry_left" to "…/hand_carry_right" returns 0,
     * because that check comes before the general hand_carry rule.
     */
    override fun getTransitionDelay(cur: String, next: String): Float {
        if (isInstantMix()) {
            return 0f
        }
        // Starting a hand-carry track from empty, or stopping one to empty, happens with no delay.
        if ((cur.startsWith("tracks/hand/") || next.startsWith("tracks/hand/")) &&
            (cur.length == 0 || next.length == 0) && (cur + next).contains("hand_carry")
        ) {
            return 0f
        }
        if (cur.startsWith("rotation_walk/") && cur.contains("_to_") ||
            next.startsWith("rotation_walk/") && next.contains("_to_")
        ) {
            return 0.1f
        }
        if (cur == "rotation/0" && !next.startsWith("rotation/")) {
            return 0.3f
        }
        if (next.startsWith("home_in/")) {
            return 0.3f
        }
        if (cur.contains("/hand_carry_right") && next.contains("/hand_carry_left") ||
            cur.contains("/hand_carry_left") && next.contains("/hand_carry_right")
        ) {
            return 0f
        }
        if (next.contains("/hand_carry") || next.contains("/hand_lowered")) {
            return 0.3f
        }
        if (next.contains("home_out/") || next == "home_out") {
            return 0f
        }
        if (next.endsWith("/head") || next.endsWith("/head_left") || next.endsWith("/head_right")) {
            return defaultBlend
        }
        // Every head name from AnimationNames uses defaultBlend except head[3], which starts with
        // no delay.
        if (AnimationNames.head.contains(next)) {
            return if (next != AnimationNames.head[3]) defaultBlend else 0f
        }
        return super.getTransitionDelay(cur, next)
    }

    /**
     * Returns the walk clips to play between two base walk animations. Angles on opposite sides
     * pass through 0, so /90 to /from_90 plays 90_to_0 and then 0_to_from_90. A null result, or
     * super's answer, means no path is defined here.
     */
    override fun getTransitionPath(cur: String, next: String): Array<String>? {
        if (this.defaultActions.contains(cur)) {
            if (next == this.animationBase + "/45") {
                return arrayOf("$animationBase/0_to_45")
            }

            if (next == this.animationBase + "/from_45") {
                return arrayOf("$animationBase/0_to_from_45")
            }

            if (next == this.animationBase + "/90") {
                return arrayOf("$animationBase/0_to_90")
            }

            if (next == this.animationBase + "/from_90") {
                return arrayOf("$animationBase/0_to_from_90")
            }
        } else if (cur == this.animationBase + "/45") {
            if (this.defaultActions.contains(next)) {
                return arrayOf("$animationBase/45_to_0")
            }

            if (next == this.animationBase + "/90") {
                return arrayOf("$animationBase/45_to_90")
            }

            if (next == this.animationBase + "/from_45") {
                return arrayOf("$animationBase/0_to_from_45")
            }

            if (next == this.animationBase + "/from_90") {
                return arrayOf("$animationBase/0_to_from_90")
            }
        } else if (cur == this.animationBase + "/from_45") {
            if (this.defaultActions.contains(next)) {
                return arrayOf("$animationBase/from_45_to_0")
            }

            if (next == this.animationBase + "/from_90") {
                return arrayOf("$animationBase/from_45_to_from_90")
            }

            if (next == this.animationBase + "/45") {
                return arrayOf("$animationBase/0_to_45")
            }

            if (next == this.animationBase + "/90") {
                return arrayOf("$animationBase/0_to_90")
            }
            // From /from_45, a target outside the four listed returns null without asking the base
            // class.
            return null
        } else if (cur == this.animationBase + "/90") {
            if (next == this.animationBase + "/from_90") {
                return arrayOf("$animationBase/90_to_0", "$animationBase/0_to_from_90")
            }

            if (next == this.animationBase + "/from_45") {
                return arrayOf("$animationBase/90_to_0", "$animationBase/0_to_from_45")
            }

            if (this.defaultActions.contains(next)) {
                return arrayOf("$animationBase/90_to_0")
            }

            if (next == this.animationBase + "/45") {
                return arrayOf("$animationBase/90_to_45")
            }
        } else {
            // The clips 0_to_from_90 and from_90 share the from_90 rules below. Any other clip
            // goes to the base class, except the two flip-transition clips that lead to /0.
            if (cur != this.animationBase + "/0_to_from_90" && cur != this.animationBase + "/from_90") {
                if (cur == this.animationBase + "/90_to_flip_45") {
                    if (next == this.animationBase + "/0") {
                        return arrayOf("$animationBase/45_to_0")
                    }
                } else if (cur == this.animationBase + "/from_90_to_flip_from_45") {
                    if (next == this.animationBase + "/0") {
                        return arrayOf("$animationBase/from_45_to_0")
                    }
                }
                return super.getTransitionPath(cur, next)
            }

            if (this.defaultActions.contains(next)) {
                return arrayOf("$animationBase/from_90_to_0")
            }

            if (next == this.animationBase + "/from_45") {
                return arrayOf("$animationBase/from_90_to_from_45")
            }

            if (next == this.animationBase + "/90") {
                return arrayOf("$animationBase/from_90_to_0", "$animationBase/0_to_90")
            }
        }


        return (super.getTransitionPath(cur, next))
    }

    /**
     * Angle-change walk clips play at walkSpeedScale times walkSpeed. All other clips, including
     * those involving 90 and from_90 together with 0, use the base speed.
     */
    override fun getAnimationSpeed(track: Int, name: String): Float {
        return if (listOf(
                "walk/0_to_45",
                "walk/45_to_0",
                "walk/45_to_90",
                "walk/90_to_45",
                "walk/0_to_from_45",
                "walk/from_45_to_0",
                "walk/from_45_to_from_90",
                "walk/from_90_to_from_45"
            ).contains(name)
        ) this.walkSpeedScale * this.walkSpeed else super.getAnimationSpeed(track, name)
    }

    /**
     * Builds the hand-track clip for hand i under body animation s, or "" when that hand holds
     * nothing. The pose comes from carryState. The carry name is used only for rotation clips,
     * where type 0 uses the left_to_right and right_to_left variants.
     */
    private fun getHandAnimation(s: String, i: Int): String {
        if (!this.itemAttached[i]) {
            return ""
        } else {
            val state = this.carryState
            var pose = ""
            when (state) {
                0 -> {
                    if (i == 0) {
                        pose = "hand_carry_left"
                    } else {
                        pose = "hand_carry_right"
                    }
                }

                2 -> {
                    if (i == 0) {
                        pose = "hand_carry"
                    } else {
                        pose = ""
                    }
                }

                else -> {
                    if (i == 0) {
                        pose = "hand_lowered_left"
                    } else {
                        pose = "hand_lowered_right"
                    }
                }
            }

            // pose used by the rotation tracks
            val carry: String
            when (state) {
                0 -> {
                    if (i == 0) {
                        carry = "hand_carry_left_to_right"
                    } else {
                        carry = "hand_carry_right_to_left"
                    }
                }

                2 -> {
                    if (i == 0) {
                        carry = "hand_carry"
                    } else {
                        carry = ""
                    }
                }

                else -> {
                    if (i == 0) {
                        carry = "hand_lowered_left"
                    } else {
                        carry = "hand_lowered_right"
                    }
                }
            }
            // Example: carry state 0, hand 0 and s "rotation/0" give
            // "tracks/hand/rotation/hand_carry_left_to_right". Carry state 2 with hand 1 gives "",
            // which stops track 2.
            return if (pose.length == 0 && carry.length == 0) {
                ""
            } else if (s == "bench/bench_sit") {
                "tracks/hand/0/$pose"
            } else if (s == "home_in/default") {
                "tracks/hand/home_in/$pose"
            } else if (s == "home_out/default") {
                "tracks/hand/home_out/$pose"
            } else {
                if (s == AnimationNames.homeIn[0]) {
                    "tracks/hand/home_in_scene/$pose"
                } else if (s != AnimationNames.homeIn[1] && s != AnimationNames.homeIn[2]) {
                    if (s == AnimationNames.idle[0] || s == AnimationNames.idle[1] || s == AnimationNames.idle[2]) {
                        "tracks/hand/0/$pose"
                    } else if (s == HomeAssetPaths.outPaths[1]) {
                        "tracks/hand/home_out/hand_carry_right"
                    } else if (s == "rotation/0") {
                        "tracks/hand/rotation/$carry"
                    } else if (s == "rotation/45") {
                        "tracks/hand/rotation_45/$carry"
                    } else if (s == "rotation/from_45") {
                        "tracks/hand/rotation_from_45/$carry"
                    } else {
                        // Walk clips map to a folder named after the clip. Unknown names have no
                        // prefix and give "", which stops the hand track.
                        val prefix = this.getHandTrackPrefix(s)
                        if (prefix != null) prefix + pose else ""
                    }
                } else {
                    "tracks/hand/home_in_direct/$pose"
                }
            }
        }
    }

    fun detachItem(itemName: String) = removeAttachmentItem(itemName)

    /**
     * Clears the configured slot and all three fixed item slots whatever the name. Only the named
     * attachment entry is dropped, and both hand flags are reset.
     */
    fun removeAttachmentItem(itemName: String) {
        val slot = itemSlot
        if (slot != null) {
            spineObject.removeSkeletonFromSlot(slot)
        }
        spineObject.removeSkeletonFromSlot("object_l")
        spineObject.removeSkeletonFromSlot("object_r")
        spineObject.removeSkeletonFromSlot("center_obj")
        this.attachments.remove(itemName)
        this.itemAttached[1] = false
        this.itemAttached[0] = false
    }

    /**
     * Returns the hand-track folder for a body clip, or null when there is none. Example:
     * "walk/0_to_45" gives "tracks/hand/0_to_45/".
     */
    private fun getHandTrackPrefix(s: String): String? {
        return if (s == AnimationNames.homeIn[0]) {
            "tracks/hand/home_in_scene/"
        } else if (s == AnimationNames.homeIn[1]) {
            "tracks/hand/home_in_direct/"
        } else if (s == "rotation/0") {
            "tracks/hand/rotation/"
        } else if (s == "rotation/45") {
            "tracks/hand/rotation_45/"
        } else if (s == "rotation/from_45") {
            "tracks/hand/rotation_from_45/"
        } else if (s.startsWith("walk/")) {
            "tracks/hand/" + s.substringAfter("walk/") + "/"
        } else null
    }

    /**
     * After the base reset, the color transform is reapplied and the head target is cleared, while
     * headVariation is kept.
     */
    override fun reset() {
        super.reset()
        this.resetColorTransform()
        this.headTarget = null
    }

    /**
     * Pushes this actor and each target at nearly the same depth apart along X when they are
     * closer than 40 units. Each side moves half the distance, and a larger v gives a stronger
     * push.
     */
    protected fun separateTargets(v: Float) {
        val iterator = targets.iterator()

        while (iterator.hasNext()) {
            val target = iterator.next()
            // Targets more than 1 unit away in worldZ are ignored.
            if (!(abs(actor.worldZ - target.worldZ) > 1.0F)) {
                val delta = (target.worldX - actor.worldX)
                val absDelta = 40f - abs(delta)

                // Example: v 2 and a gap of 10 give absDelta 30 and fraction of about 0.632, so
                // each side moves about 9.48 and the gap becomes about 28.96. A gap of exactly 0
                // has sign 0 and moves nothing.
                if (absDelta > 1E-6f) {
                    val fraction = 1f - exp(-v * 0.5f)
                    val dist = absDelta * fraction
                    val offset = sign(delta) * dist * 0.5f
                    actor.worldX -= offset
                    target.worldX += offset
                }
            }
        }
    }

    /**
     * Maps the body clip to a head-track folder, or null; the home-in names and walk/0 share the 0
     * folder.
     */
    private fun getHeadTrackPrefix(anim: String): String? {
        return if (anim != AnimationNames.homeIn[0] && anim != AnimationNames.homeIn[1] && anim != "walk/0") {
            if (anim != "walk/0_to_45" && anim != "walk/90_to_90" && anim != "walk/45") {
                if (anim != "walk/45_to_90" && anim != "walk/90") {
                    if (anim == "walk/from_45") {
                        "tracks/head2/from_45/"
                    } else if (anim == "walk/from_90") {
                        "tracks/head2/from_90/"
                    } else {
                        null
                    }
                } else {
                    "tracks/head2/90/"
                }
            } else {
                "tracks/head2/45/"
            }
        } else {
            "tracks/head2/0/"
        }
    }

    private fun isLeftRightTransition(s: String): Boolean {
        return s.contains("left_to_right") || s.contains("right_to_left")
    }

    private fun isWalkTransition(s: String): Boolean {
        return s.startsWith("${this.animationBase}/") && s.contains("_to_")
    }

    /**
     * Plays one of footsteps1.ogg to footsteps7.ogg, picked by seededRandom, and positions it
     * through applySoundPosition.
     */
    private fun onFootstepEvent(
        state: SpineAnimationState,
        trackIndex: Int,
        trackEntry: SpineTrackEntry,
        eventName: String
    ) {
        if (trackIndex == 5 && eventName == "step") {
            val sound = playVillageSoundOnce("footsteps" + (seededRandom.nextInt(7) + 1) + ".ogg")
            applySoundPosition(sound)
        }
    }

    /**
     * Listener body for queued track-0 clips: starts the hand clip on track i+1 whenever the
     * listener fires for track index 0.
     */
    private fun replayTrack(i: Int, hand: String, loop: Boolean, reverse: Boolean, delay: Float, state: SpineAnimationState, trackIndex: Int, trackEntry: SpineTrackEntry, eventName: String) {
        if (trackIndex == 0) {
            super.playAnimation(i + 1, hand, loop, false, reverse, delay, Float.NaN)
        }
    }

    /**
     * Picks head_left or head_right at random under the body clip's head folder and plays it on
     * track 3. On completion it calls itself again with initial false, so each next pose is
     * queued. The chain ends when the actor is inactive or the clip is missing.
     */
    private fun updateHeadAnimation(initial: Boolean) {
        if (!this.isActive) return
        // A body clip with no head folder falls back to the 0 folder.
        val s = getHeadTrackPrefix(trackNames()[0]) ?: "tracks/head2/0/"

        val headAnim = s + listOf("head_left", "head_right").random()

        if (spineObject.state.hasAnimation(headAnim)) {
            // The blend-out time is chosen from the last path part of the current track-3 name.
            val e = trackNames()[3].substringAfterLast('/')
            spineObject.state.addEmptyAnimation(3, 0.08f, this.getHeadBlendDuration(e))
            val blend = this.getHeadBlendDuration("head")
            val entry = super.playAnimation(3, headAnim, false, !initial, false, blend, Float.NaN)


            if (entry == null) return
            entry.runOnComplete { headAnimationCallback(this) }

        } else {
            // A missing clip is logged only outside the 0 folder, and track 3 is faded out either
            // way.
            if (s != "tracks/head2/0/" && !spineObject.state.hasAnimation(headAnim)) {
                severe("=== ${actor.name}: Head animation not found: $headAnim")
            }
            super.stopAnimation(3, 0.08f)
        }

        // Random head mode never uses the additive track 4, so it is faded out on each call.
        super.stopAnimation(4, 0.08f)
    }

    private fun headAnimationCallback(owner: CharacterActor) {
        owner.updateHeadAnimation(false)
    }


    /**
     * Repeats a cycle on track 3: return to head[1], then move to a random pose out of head[0],
     * head[2] or head[3]. The next cycle starts when the last queued clip completes.
     */
    private fun playHeadAnimationForward() {
        if (isActive) {
            val forwardPose = AnimationNames.head[1]
            // nextInt(3) picks 0, 1 or 2, giving head[0], head[2] or head[3] respectively.
            val pick = seededRandom.nextInt(3)
            val randomPose = when (pick) {
                0 -> AnimationNames.head[0]
                1 -> AnimationNames.head[2]
                else -> AnimationNames.head[3]
            }

            // The way back depends on the current pose. From head[0] the forward pose is queued
            // directly. head[2] plays itself reversed first, and head[3] plays itself and then
            // head[2] reversed. Other names queue nothing.
            val e = trackNames()[3]

            // return from the current head pose first
            when (e) {
                AnimationNames.head[0] -> super.playAnimation(3, forwardPose, false, true, false, this.getHeadBlendDuration(e), Float.NaN)
                AnimationNames.head[2] -> {
                    super.playAnimation(3, e, false, true, true, this.getHeadBlendDuration(e), Float.NaN)
                    super.playAnimation(3, forwardPose, false, true, false, 0f, Float.NaN)
                }

                AnimationNames.head[3] -> {
                    super.playAnimation(3, e, false, true, true, this.getHeadBlendDuration(e), Float.NaN)
                    super.playAnimation(3, AnimationNames.head[2], false, true, true, 0.0F, Float.NaN)
                    super.playAnimation(3, forwardPose, false, true, false, 0.0F, Float.NaN)
                }

                else -> {}
            }

            // head[3] is reached through head[2], and the entry kept for the callback is the last
            // one queued.
            val entry = when (randomPose) {
                AnimationNames.head[0] -> super.playAnimation(3, randomPose, false, true, false, this.getHeadBlendDuration(forwardPose), Float.NaN)
                AnimationNames.head[2] -> super.playAnimation(3, randomPose, false, true, false, this.getHeadBlendDuration(forwardPose), Float.NaN)
                AnimationNames.head[3] -> {
                    super.playAnimation(
                        3, AnimationNames.head[2], false, true, false, this.getHeadBlendDuration(forwardPose), Float.NaN
                    )
                    super.playAnimation(3, randomPose, false, true, false, 0.0F, Float.NaN)
                }

                else -> null
            } ?: throw IllegalStateException("Required value was null.")

            entry.runOnComplete { headForwardCallback(this) }

            super.stopAnimation(4, 0.08f)
        }
    }

    private fun headForwardCallback(owner: CharacterActor) {
        owner.playHeadAnimationForward()
    }

    /**
     * Only TARGET mode needs work each frame. The other modes are driven by completion callbacks,
     * and a clip that does not track the head fades both head tracks.
     */
    override fun updateActor(dt: Long) {
        super.updateActor(dt)
        if (shouldTrackHead(trackNames()[0])) {
            when (headVariation) {
                HeadVariation.NONE -> {}
                HeadVariation.RANDOM -> {}
                HeadVariation.RANDOM_FORWARD -> {}
                HeadVariation.TARGET -> {
                    updateHeadTracking(dt.toInt())
                }
            }
        } else {
            this.stopAnimation(3, 0.08f)
            this.stopAnimation(4, 0.08f)
        }
    }

    /**
     * Counts the timer down by t, then aims track 4 at the head target. head_left or head_right is
     * chosen by the side of the target, with alpha set to how far it is, capped at 45 degrees.
     */
    private fun updateHeadTracking(t: Int) {

        headTimer -= t
        // setHeadVariation with no target clears headTarget, so after a timeout the early return
        // below ends this call.
        if (headTimer <= 0) {
            setHeadVariation(HeadVariation.RANDOM)
            updateHeadAnimation(true)
        }

        val target = headTarget ?: return
        var s = getHeadTrackPrefix(this.trackNames()[0]) ?: "tracks/head2/0/"

        var angleOffset = getRotationAngle(trackNames()[0])
        // An integer body angle of 0 is replaced by 30 before it is subtracted.
        if (abs(angleOffset) < 1E-6f) angleOffset = 30

        // Measures from a point 50 units above the body in world space, converted to image space
        // the same way as the target.
        val face = toImageSpace(this.worldPosition.add(Vec2(0f, 50f)))
        val toTarget = toImageSpace(Vec2(target.worldX, target.worldZ)).sub(face).normalize()
        // Multiplying X by the direction sign lets both facings produce the same sign of angle.
        toTarget.data[0] *= Direction.sign(this.direction)

        // angle to the target in degrees, relative to the body rotation
        val angle = atan2(toTarget.data[1], toTarget.data[0]) * 57.29578f - angleOffset

        // Example: an angle of 22.5 gives 0.5, so head_left plays at alpha 0.5. An angle of -90 is
        // clamped to -1, so head_right plays at alpha 1. Exactly 0 picks head_right with alpha 0.
        val value = min(max(angle / 45f, -1f), 1f)

        s += arrayOf("head_left", "head_right")[if (value > 0f) 0 else 1]
        // The clip restarts only when the side changes; otherwise only its alpha is updated.
        if (this.trackNames()[4] != s) {
            super.playAnimation(4, s, false, false, false, 0f, Float.NaN)
        }

        val entry = this.trackAnimations()[4]
        entry?.setAlpha(abs(value))
    }

    /**
     * Returns a random duration between 1 and 2 from RandomHelper; subclasses can override it per
     * head clip.
     */
    protected open fun getHeadBlendDuration(headAnim: String): Float {
        return RandomHelper.randomFloat(1f, 2f)
    }

    /**
     * Tries the rotation clip for the given direction, then the one for the opposite direction. If
     * neither exists, onDone runs at once. The log is skipped when track 0 ends with "90", and is
     * always written when canFlip is false.
     */
    override fun flipAnimation(backward: Boolean, nextAnim: String, onDone: () -> Unit) {
        if (this.canFlip()) {
            val flipAnim = this.getRotationAnimation(this.trackNames()[0], backward)
            if (flipAnim != null && spineObject.state.hasAnimation(flipAnim)) {
                this.playFlipAnimation(flipAnim, nextAnim, backward, onDone)
            } else {
                val secondaryFlipAnim = this.getRotationAnimation(this.trackNames()[0], !backward)
                if (secondaryFlipAnim != null && spineObject.state.hasAnimation(secondaryFlipAnim)) {
                    this.playFlipAnimation(secondaryFlipAnim, nextAnim, !backward) { invokeFlipFallback(onDone) }
                } else {
                    if (!this.trackNames()[0].endsWith("90")) {
                        severe("=== ${actor.name}: no way to flip from \"${this.trackNames()[0]}\" to \"$nextAnim\". Animation can look weird")
                    }

                    onDone()
                }
            }
        } else {
            severe("=== ${actor.name}: no way to flip from \"${this.trackNames()[0]}\" to \"$nextAnim\". Animation can look weird")
            onDone()
        }
    }

    private fun invokeFlipFallback(onDone: () -> Unit) {
        onDone()
    }

    /**
     * Plays the flip on track 0 at the base speed times rotationTimeScale and continues in
     * onFlipComplete. If nothing plays, onDone runs immediately, so the caller always gets its
     * callback.
     */
    private fun playFlipAnimation(flipAnim: String, nextAnim: String, backward: Boolean, onDone: () -> Unit) {
        val entry = playAnimation(0, flipAnim, false, false)
        if (entry == null) {
            onDone()
            return
        }
        entry.setTimeScale(timeScale * timeScaleFactor)
        entry.runOnComplete { onFlipComplete(nextAnim, backward, flipAnim, onDone) }
    }

    /**
     * Applies the new facing, then plays the reversed rotation clip that leads into nextAnim. If
     * nextAnim has no rotation in either direction, the character goes through the 90 or from_90
     * walk transition instead. Either way onDone runs after the last clip, or at once when none
     * plays.
     */
    private fun onFlipComplete(nextAnim: String, backward: Boolean, flipAnim: String, onDone: () -> Unit) {
        var rotationAnim = getRotationAnimation(nextAnim, backward)
        updateDirection()
        if (rotationAnim == null) {
            // Example: next "walk/0" reached by a forward flip has no forward rotation but has
            // rotation/0 backward, so the flip clip itself is reversed.
            if (getRotationAnimation(nextAnim, !backward) == null) {
                // no rotation leads to the next animation, go through the side walk instead
                val turnAnim = if (backward) "$animationBase/90" else "$animationBase/from_90"
                runTransitionAnimations(turnAnim, nextAnim, true)?.runOnComplete { onDone() } ?: onDone()
                return
            }
            // One-sided rotation reuses the flip animation, played in reverse.
            rotationAnim = flipAnim
        }
        val entry = playAnimation(0, rotationAnim, false, false, true)
        if (entry == null) {
            onDone()
        } else {
            entry.runOnComplete { onDone() }
        }
    }

    protected fun setFlipSuppressed(suppressed: Boolean) {
        this.flipSuppressed = suppressed
    }

    /**
     * Starts from 1, 1, 1, 1, 0, 0, 0, 0, passes it to applyLight with the actor's distance and
     * "ground", then gives the same array to the spine object.
     */
    fun resetColorTransform() {
        val colorTransform = floatArrayOf(1.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F)
        landscapeView.context.applyLight(colorTransform, actor.distanceMeters, "ground")
        spineObject.setColorTransform(colorTransform)
        spineObject.applyColorTransform()
    }


    /**
     * All three values are replaced together, so leaving out target clears it, and the duration
     * counts down only in TARGET mode.
     */
    fun setHeadVariation(type: HeadVariation, target: Actor? = null, duration: Int = Int.MAX_VALUE) {
        this.headVariation = type
        this.headTarget = target
        this.headTimer = duration
    }

    /**
     * Delegates to playTransition. The fourth argument is false only while track 0 already plays
     * one of walkAnimations.
     */
    override fun runTransitionAnimations(
        cur: String,
        next: String,
        immediately: Boolean,
        mix: Float,
        onFinish: (Boolean) -> Unit
    ): SpineTrackEntry? {
        val walkAnim = this.spineObject.state.getCurrent(0)?.animationName
        val keepMix = (walkAnim != null && walkAnimations.contains(walkAnim))
        return playTransition(cur, next, immediately, !keepMix, mix, onFinish)
    }

    protected fun setHomeInThreshold(threshold: Float) {
        this.homeInThreshold = threshold
    }

    protected fun setHomeOutMargin(margin: Float) {
        this.homeOutMargin = margin
    }

    /**
     * Rotation in degrees for the walk animation, with transitions interpolated by progress
     * trackTime/duration. Example: 0_to_90 at half of its length gives 45, and 45_to_flip_45
     * peaks at 90 halfway.
     */
    override fun getRotationAngle(anim: String, trackTime: Float, duration: Float): Int {
        // Results are truncated by toInt. Example: 90_to_45 at a quarter gives 90 minus 11, which
        // is 79, and from_45_to_0 at half gives -22. Names not listed give 0.
        return if (anim.endsWith("/45")) 45
        else if (anim.endsWith("/diagonal_walk_45")) 45
        else if (anim.endsWith("/90")) 90
        else if (anim.endsWith("/from_45")) -45
        else if (anim.endsWith("/diagonal_walk_from_45")) -45
        else if (anim.endsWith("/from_90")) -90
        else if (anim.endsWith("/0_to_45")) (trackTime / duration * 45).toInt()
        else if (anim.endsWith("/0_to_from_45")) -(trackTime / duration * 45).toInt()
        else if (anim.endsWith("/45_to_0")) ((1 - trackTime / duration) * 45).toInt()
        else if (anim.endsWith("/from_45_to_0")) -((1 - trackTime / duration) * 45).toInt()
        else if (anim.endsWith("/0_to_90")) (trackTime / duration * 90).toInt()
        else if (anim.endsWith("/0_to_from_90")) -(trackTime / duration * 90).toInt()
        else if (anim.endsWith("/90_to_0")) ((1 - trackTime / duration) * 90).toInt()
        else if (anim.endsWith("/from_90_to_0")) -((1 - trackTime / duration) * 90).toInt()
        else if (anim.endsWith("/45_to_90")) 45 + (trackTime / duration * 45).toInt()
        else if (anim.endsWith("/from_45_to_from_90")) -45 - (trackTime / duration * 45).toInt()
        else if (anim.endsWith("/90_to_45") || anim.endsWith("/90_to_45")) 90 - (trackTime / duration * 45).toInt()
        else if (anim.endsWith("/from_90_to_from_45")) -90 + (trackTime / duration * 45).toInt()
        else if (anim.endsWith("/45_to_flip_45")) (90 - (abs(trackTime / duration - 0.5f)) * 2 * 45).toInt()
        else if (anim.endsWith("/from_45_to_flip_from_45")) -(90 - (abs(trackTime / duration - 0.5f)) * 2 * 45).toInt()
        else if (anim.endsWith("/90_to_flip_45") || anim.endsWith("/90_to_flip_45")) 90 - (trackTime / duration * 45).toInt()
        else if (anim.endsWith("/from_90_to_flip_from_45")) -90 + (trackTime / duration * 45).toInt()
        else 0
    }

    protected fun setHomeOutThreshold(threshold: Float) {
        this.homeOutThreshold = threshold
    }

    /**
     * Used for carry type 3 in attachItemToHand, and removeAttachmentItem clears this slot.
     */
    protected fun setItemSlots(slotName: String, boneName: String) {
        this.itemSlot = slotName
        this.itemBone = boneName
    }



    /**
     * NONE plays no head clips. RANDOM chains updateHeadAnimation, and RANDOM_FORWARD chains
     * playHeadAnimationForward. TARGET aims track 4 at headTarget each frame until headTimer runs
     * out.
     */
    enum class HeadVariation {
        NONE,
        RANDOM,
        RANDOM_FORWARD,
        TARGET,
    }


    companion object
}
