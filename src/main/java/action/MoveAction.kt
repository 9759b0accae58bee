/*
 * Steers an actor toward one waypoint node, plus an optional offset, frame by frame, and ends once
 * the actor reaches or passes that point. enter() settles the offset by move type and calls
 * tryFlip, which faces the actor toward the target and starts a turn or walk animation; if a
 * frozen actor would have to flip, the action ends at once. update() measures progress in image
 * space against the look target fixed by tryFlip, and until arrival it applies a steering force.
 * waitCycle delays arrival until the current walk loop completes, and it cannot be combined with
 * exact placement.
 */
package action

import character.CharacterActor
import character.SpineVillageActor
import geom.Vec2
import rs.core.p
import rs.core.severe
import nav.Direction
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.max
import kotlin.math.sign

open class MoveAction(private val nodeIndex: Int, type: MoveType) : Action() {

    /**
     * In enter(), MOVE clears the offset and MOVE_RANDOM_OFFSET draws a fresh one; on arrival,
     * MOVE_OFFSET_EXACT also snaps the actor onto the target and zeroes its velocity.
     */
    enum class MoveType {
        MOVE,
        MOVE_OFFSET,
        MOVE_RANDOM_OFFSET,
        MOVE_OFFSET_EXACT
    }

    private var waitCycle = false
    /**
     * Set once the looping walk track has been told to stop, so the loop is cut only once and
     * steering switches to a straight push along the facing.
     */
    private var loopStopped = false
    private var exact: Boolean = false
    /**
     * Radius for the random offset drawn in enter() under MOVE_RANDOM_OFFSET.
     */
    private var randomRadius = 0f
    private var offset = Vec2()
    private var moveType = type

    /**
     * Both secondary constructors fix the type to MOVE_OFFSET with the given offset.
     */
    constructor(nodeIndex: Int, offset: Vec2) : this(nodeIndex, MoveType.MOVE_OFFSET) {
        this.offset = offset
    }

    constructor(nodeIndex: Int, offsetX: Float, offsetY: Float) : this(nodeIndex, MoveType.MOVE_OFFSET) {
        offset = Vec2(offsetX, offsetY)
    }


    fun setWaitCycle(value: Boolean) {
        waitCycle = value
    }

    override val name: String
        get() = "move(dst=$nodeIndex, $moveType, isExact=$exact, waitCycle=$waitCycle)"

    override fun enter() {
        if (waitCycle && this.exact) throw IllegalArgumentException("waitForCycleEnd and isExact are mutually exclusive")
        when (moveType) {
            MoveType.MOVE -> {
                owner.setFrozen(false)
                // Plain MOVE aims at the node itself, so both offset components are zeroed in
                // place.
                offset.values[1] = 0f
                offset.values[0] = offset.values[1]
            }
            MoveType.MOVE_RANDOM_OFFSET -> {
                owner.setFrozen(false)
                offset = Vec2.randomInRadius(randomRadius)
            }
            else -> Unit
        }

        // A frozen actor that would need to turn cannot, so the action ends without moving.
        if (!tryFlip(nodeIndex))
            finish()
    }

    fun getTargetPosition(s: SpineVillageActor): Vec2 {

        return s.waypointsSet.node(nodeIndex).position() + offset
    }

    override fun update(dt: Float) {

        val inst = owner.spineObject.state.getCurrent(0) ?: throw IllegalArgumentException("Required value was null.")

        val characterPosition = owner.worldPosition
        val target = getTargetPosition(owner)

        // Both vectors are taken relative to the look target fixed in tryFlip, so the move starts
        // at the origin and the target sits at imageSpaceDirection.
        val imageSpaceDirection = owner.toImageSpace(target) - owner.toImageSpace(owner.lookTarget)
        val imageSpaceGlobalPos = owner.toImageSpace(characterPosition) - owner.toImageSpace(owner.lookTarget)


        val distance = imageSpaceDirection.length
        val lengthNormalized = imageSpaceDirection / distance
        // dot is how far along the start-to-target line the actor has come, in image-space units.
        val dot = lengthNormalized.dot(imageSpaceGlobalPos)

        val nextMove = owner.cmdQueue.find { it is MoveAction } as? MoveAction
        // Under inertia, when another non-exact move waits in the queue, arrival is declared
        // moveSpeed early so the actor flows into the next leg instead of braking at the node.
        val endOffset = if (owner.movementMode == SpineVillageActor.MovementMode.INERTIA && nextMove != null && nextMove.moveType != MoveType.MOVE_OFFSET_EXACT) owner.moveSpeed else 0f

        // v is the share of the shortened path covered, e.g. distance 200, endOffset 20 and dot
        // 180 give v = 1, so the node counts as reached; the tiny floor keeps the divisor positive
        // when endOffset reaches the distance.
        val v = dot / max(distance - endOffset, 0.000001f)
        if (v >= 1f || distance < 0.000001f) {
            if (waitCycle && !loopStopped) {
                loopStopped = true
                inst.loop = false
                // Looping is switched off and the track time folded into the current cycle, so the
                // walk plays out this loop and then reports complete.
                inst.trackTime = inst.trackTime % inst.trackDuration
            }
            // Without waitCycle arrival ends the action at once; with it the actor keeps being
            // pushed until the stopped loop completes.
            if (!waitCycle || inst.isComplete()) {
                owner.applyFloorClamp(dt)
                if (moveType == MoveType.MOVE_OFFSET_EXACT) {
                    owner.actor.setWorldPositionXZ(target)
                    val velocity = owner.velocity
                    velocity.values[1] = 0f
                    velocity.values[0] = 0f
                    owner.velocity.values[2] = 0f
                }
                owner.notifyPointReached(nodeIndex)
                finish()
                return
            }
        }

        // After the loop was stopped the target is already passed, so the push follows the
        // skeleton's facing on x instead of pointing back at the target.
        val force =
            if (loopStopped) Vec2(Direction.sign(owner.spineActor.direction).toFloat(), 0f) else (target - characterPosition).normalized()


        // The forward push, scaled by the current animation speed, is added to a perpendicular
        // drift (-y, x) scaled by baseIdleSpeed and the facing sign.
        val forceNext = force * owner.currentAnimationSpeed + Vec2(
            -force.values[1],
            force.values[0]
        ) * (owner.baseIdleSpeed * Direction.sign(owner.direction))

        (owner as? CharacterActor)?.let { chr ->
            if (!chr.isActive && chr.getWalkAnimations().contains(inst.animationName)) {

                // An inactive character playing a walk clip whose force points against its
                // skeleton's facing in image space gets its x push mirrored, and on tracks under
                // 45 degrees it also loses the y push.
                val actorDirection = Direction.sign(chr.spineActor.direction)

                val wp = chr.worldPosition
                val dirSign = chr.toImageSpaceDelta(wp, wp + forceNext).values[0].sign.toInt()
                if (actorDirection != dirSign) {
                    forceNext.values[0] = -forceNext.values[0]

                    if (abs(chr.getTrackAngle(inst)) < 45) {
                        forceNext.values[1] = 0f
                    }
                }
            }
        }

        owner.applyForceXZ(forceNext, owner.angleTolerance, dt)
        owner.applyFloorClamp(dt)
    }

    fun getNodeIndex() = nodeIndex

    fun getMoveType() = moveType

    /**
     * Turning exact on also switches the type to MOVE_OFFSET_EXACT; turning it off leaves the type
     * as it is.
     */
    fun setExact(value: Boolean) {
        exact = value
        if (exact) moveType = MoveType.MOVE_OFFSET_EXACT
    }


    fun setOffset(offset: Vec2) {
        this.offset = offset
    }

    /**
     * Tries three clips in order: the mode's directional or default walk played through
     * transitions, then walk_normal or walk_flip by facing, then the turn clip; s records each
     * attempt for the exception thrown when none exists.
     */
    private fun playWalkAnimation(d: Vec2) {
        var s = "\ncmd=${name}\nmoveMode=${owner.animationBase}\nactor=${owner.actor.getName()}\nuseOmnidirectionalMovement=${owner.has45AnimationFlag()}"
        var animName = "${owner.animationBase}/default"

        s += "\ntrying #1 animName=\"$animName\"..."
        if (owner.has45AnimationFlag()) {
            val direction = d.normalized()

            // A y above -0.1 counts as front, so a slightly negative y still picks the front walk.
            val isFront = direction.values[1] > -0.1f

            // Angle from the horizontal in degrees, acos of |x| in radians times 57.29578, e.g. a
            // straight-down direction gives 90 and a horizontal one 0.
            val ang = acos(abs(direction.values[0])) * 57.29578f

            val directionWalkName = owner.getWalkAnimation(ang, isFront)
            if (directionWalkName != animName) {
                animName = directionWalkName
            }
            s += "\nomni movement. directionWalkName=$directionWalkName animName=\"$animName\" ang=$ang isFront=$isFront"
        }

        if (owner.spineObject.state.hasAnimation(animName)) {
            // The callback reports a missing transition only when both clips belong to the current
            // animation base.
            owner.runTransitionAnimations(owner.trackNames[0], animName, true) { r ->

                if (!r && owner.trackNames[0].startsWith(owner.animationBase + "/") && animName.startsWith(owner.animationBase + "/"))
                    severe("=== ${owner.actor.getName()}: no transition from : \"${owner.trackNames[0]}\" to \"${animName}\". Animation can look weird")
            }
            owner.updateDirection()
            // The first choice leaves the actor inactive and the fallbacks mark it active, which
            // decides whether update() applies its facing correction.
            owner.setActive(false)
            return
        }
        s += "\nfailed with animName=\"$animName\""

        animName = if (owner.direction == 1) "walk_normal" else "walk_flip"

        s += "\ntrying #2 animName=\"$animName\"..."
        if (owner.spineObject.state.hasAnimation(animName)) {
            owner.playAnimation(0, animName)
            owner.setActive(true)
            return
        }
        s += "\nfailed with animName=\"$animName\""
        animName = owner.turnName
        s += "\ntrying #3 animName=\"$animName\"..."

        if (owner.spineObject.state.hasAnimation(animName)) {
            owner.playAnimation(0, animName)
            owner.updateDirection()
            owner.setActive(true)
            return
        }
        s += "\nfailed with animName=\"$animName\""
        throw IllegalStateException("${owner.actor.getName()}.setState() Can't find animation to move" + s)
    }

    /**
     * Shows the actor, fixes the look target at its current position as update()'s reference, and
     * picks facing 2 when the target's image-space x is positive, otherwise 1. Returns false only
     * for a frozen actor whose facing would change; otherwise it starts a plain walk or a flip
     * sequence ending in playWalkAnimation.
     */
    protected open fun tryFlip(nodeIndex: Int): Boolean {
        owner.actor.setVisible(true)
        owner.setLookTarget(owner.worldPosition)

        val target = owner.waypointsSet.node(nodeIndex).position() + offset

        val d = owner.toImageSpaceDelta(owner.lookTarget, target)
        val direction = d.normalized()

        val isFront = direction.values[1] > -0.1f

        val newDirection = if (d.values[0] > 0) {
            2
        } else {
            1
        }
        val flipped = newDirection != owner.direction
        if (owner.isFrozen && flipped) {
            return false
        }

        // Without the turn-animation flag, or with no change of facing, the walk starts at once.
        if (!owner.hasTurnAnimationFlag() || !flipped) {
            owner.setDirection(newDirection)
            playWalkAnimation(d)
        } else {

            owner.setDirection(newDirection)
            val angle = acos(abs(direction.values[0])) * 57.29578f

            var directionWalkName = owner.getWalkAnimation(angle, isFront)

            val entries = owner.getFlipTransitions(owner.trackNames[0], directionWalkName)

            if (entries != null) {
                if (owner.spineObject.state.hasAnimation(entries[0])) {

                    // The first entry plays through transitions; a second entry is queued behind
                    // it, and its completion becomes the trigger.
                    var te = owner.runTransitionAnimations(owner.trackNames[0], entries[0], false)
                    if (entries.size > 1) {
                        te = owner.playAnimation(0, entries[1], loop = false, queue = true)
                    }
                    te?.runOnComplete {
                        if (entries[0] == owner.animationBase + "/turn") {
                            // After a turn clip the actor gets an x velocity along its new facing,
                            // scaled by walkSpeed in walk mode, so it leaves the turn already
                            // moving.
                            owner.velocity.values[0] = owner.animSpeedFactor * Direction.sign(owner.direction) / owner.angleTolerance
                            if (owner.animationBase == "walk")
                                owner.velocity.values[0] *= owner.walkSpeed
                        }
                        playWalkAnimation(d)
                    }
                    return true
                }
                else{
                    if(owner.isDebugEnabled)
                        p("=== WARNING: ${owner.actor.getName()}: no full flip animation found from: \"${owner.trackNames[0]}\" to \"${directionWalkName}\". Animation can look weird")
                }
            }
            // With no flip transitions, or when the first one is missing, the generic flip runs
            // and then starts the walk.
            owner.flipAnimation(isFront, directionWalkName){
                playWalkAnimation(d)
            }
        }

        return true
    }
}
