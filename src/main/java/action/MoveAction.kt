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

/**
 * Moves the actor toward a waypoint node plus an offset, choosing a walk, turn or flip animation
 * on start and finishing once the target is reached or passed.
 */
open class MoveAction(private val nodeIndex: Int, type: MoveType) : Action() {

    enum class MoveType {
        MOVE,
        MOVE_OFFSET,
        MOVE_RANDOM_OFFSET,
        MOVE_OFFSET_EXACT
    }

    private var waitCycle = false
    private var loopStopped = false
    private var exact: Boolean = false
    private var randomRadius = 0f
    private var offset = Vec2()
    private var moveType = type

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
        // Waiting for the loop cycle to end lets the actor drift past the target, which
        // contradicts snapping exactly onto it.
        if (waitCycle && this.exact) throw IllegalArgumentException("waitForCycleEnd and isExact are mutually exclusive")
        when (moveType) {
            MoveType.MOVE -> {
                c.setFrozen(false)
                // Plain moves aim at the node itself, so any offset given earlier is zeroed before
                // use.
                offset.values[1] = 0f
                offset.values[0] = offset.values[1]
            }
            MoveType.MOVE_RANDOM_OFFSET -> {
                c.setFrozen(false)
                // A fresh random offset is drawn on every start, so a restarted action may aim at
                // a different point.
                offset = Vec2.randomInRadius(randomRadius)
            }
            else -> Unit
        }

        // A frozen actor cannot turn around; if reaching the target needs a flip, the action ends
        // at once without moving.
        if (!tryFlip(nodeIndex))
            finish()
    }

    fun getTargetPosition(s: SpineVillageActor): Vec2 {

        return s.waypointsSet.node(nodeIndex).position() + offset
    }

    override fun update(dt: Float) {

        val inst = c.spineObject.state.getCurrent(0) ?: throw IllegalArgumentException("Required value was null.")

        val characterPosition = c.worldPosition
        val target = getTargetPosition(c)

        // Both vectors are measured from the look target in image space, so progress is judged in
        // screen terms, not world terms.
        val imageSpaceDirection = c.toImageSpace(target) - c.toImageSpace(c.lookTarget)
        val imageSpaceGlobalPos = c.toImageSpace(characterPosition) - c.toImageSpace(c.lookTarget)


        val distance = imageSpaceDirection.length
        val lengthNormalized = imageSpaceDirection / distance
        // Projection of the current position onto the direction toward the target: 0 at the look
        // target, equal to distance at the target.
        val dot = lengthNormalized.dot(imageSpaceGlobalPos)

        val moveMnext = c.cmdQueue.find { it is MoveAction } as? MoveAction
        // With inertia and a further non-exact move queued, the action ends one move speed early
        // so the next move takes over without a stop.
        val endOffset = if (c.movementMode == SpineVillageActor.MovementMode.INERTIA && moveMnext != null && moveMnext.moveType != MoveType.MOVE_OFFSET_EXACT) c.moveSpeed else 0f

        // Progress ratio; v >= 1 means arrived or overshot. The floor avoids dividing by zero once
        // endOffset reaches or exceeds the distance.
        val v = dot / max(distance - endOffset, 0.000001f)
        if (v >= 1f || distance < 0.000001f) {
            if (waitCycle && !loopStopped) {
                loopStopped = true
                // Stops looping and folds track time into the current cycle, so the walk animation
                // ends cleanly at the end of this cycle.
                inst.loop = false
                inst.trackTime = inst.trackTime % inst.trackDuration
            }
            // Without waitCycle the action ends on arrival; otherwise it keeps moving until the
            // last cycle completes.
            if (!waitCycle || inst.isComplete()) {
                c.applyFloorClamp(dt)
                if (moveType == MoveType.MOVE_OFFSET_EXACT) {
                    // Exact moves snap onto the target and clear velocity so no leftover momentum
                    // carries the actor off it.
                    c.actor.setWorldPositionXZ(target)
                    val z = c.velocity
                    z.values[1] = 0f
                    z.values[0] = 0f
                    c.velocity.values[2] = 0f
                }
                c.onTrackEvent(nodeIndex)
                finish()
                return
            }
        }

        // While waiting for the cycle to end, the actor keeps going straight along its facing
        // instead of steering back to the passed target.
        val force =
            if (loopStopped) Vec2(Direction.sign(c.spineActor.direction).toFloat(), 0f) else (target - characterPosition).normalized()


        // Forward push scaled by animation speed, plus a sideways component perpendicular to it
        // whose side depends on facing direction.
        val forceNext = force * c.currentAnimationSpeed + Vec2(
            -force.values[1],
            force.values[0]
        ) * (c.baseIdleSpeed * Direction.sign(c.direction))

        (c as? CharacterActor)?.let { chr ->
            if (!chr.isActive && chr.getWalkAnimations().contains(inst.animationName)) {

                val actorDirection = Direction.sign(chr.spineActor.direction)

                val wp = chr.worldPosition
                val dirSign = chr.toImageSpaceDelta(wp, wp + forceNext).values[0].sign.toInt()
                if (actorDirection != dirSign) {
                    // When the push would point against the facing of an inactive walk animation,
                    // the horizontal part is mirrored so the sprite does not moonwalk.
                    forceNext.values[0] = -forceNext.values[0]

                    // Early in the animation the vertical part is also dropped.
                    if (abs(chr.getAnimationTrackTime(inst)) < 45) {
                        forceNext.values[1] = 0f
                    }
                }
            }
        }

        c.applyForceXZ(forceNext, c.angleTolerance, dt)
        c.applyFloorClamp(dt)
    }

    fun getNodeIndex() = nodeIndex

    fun getMoveType() = moveType

    fun setExact(value: Boolean) {
        exact = value
        // Setting exact changes the move type for good; clearing it afterwards leaves the type as
        // MOVE_OFFSET_EXACT.
        if (exact) moveType = MoveType.MOVE_OFFSET_EXACT
    }


    fun setOffset(offset: Vec2) {
        this.offset = offset
    }

    /**
     * Tries the directional walk animation, then walk_normal or walk_flip, then the turn
     * animation; throws with the full attempt log if none exists.
     */
    private fun playWalkAnimation(d: Vec2) {
        var s = "\ncmd=${name}\nmoveMode=${c.animationBase}\nactor=${c.actor.getName()}\nuseOmnidirectionalMovement=${c.has45AnimationFlag()}"
        var animName = "${c.animationBase}/default"

        s += "\ntrying #1 animName=\"$animName\"..."
        if (c.has45AnimationFlag()) {
            val direction = d.normalized()

            val isFront = direction.values[1] > -0.1f

            // Angle in degrees between the move direction and the horizontal axis: 0 for purely
            // sideways, 90 for straight up or down.
            val ang = acos(abs(direction.values[0])) * 57.29578f

            val directionWalkName = c.getTurnAnimationName(ang, isFront)
            val s1 = directionWalkName
            if (s1 != animName) {
                animName = s1
            }
            s += "\nomni movement. directionWalkName=$directionWalkName animName=\"$animName\" ang=$ang isFront=$isFront"
        }

        if (c.spineObject.state.hasAnimation(animName)) {
            c.runTransitionAnimations(c.trackEntries[0], animName, true) { r ->

                if (!r && c.trackEntries[0].startsWith(c.animationBase + "/") && animName.startsWith(c.animationBase + "/"))
                    severe("=== ${c.actor.getName()}: no transition from : \"${c.trackEntries[0]}\" to \"${animName}\". Animation can look weird")
            }
            c.updateDirection()
            c.setActive(false)
            return
        }
        s += "\nfailed with animName=\"$animName\""

        animName = if (c.direction == 1) "walk_normal" else "walk_flip"

        s += "\ntrying #2 animName=\"$animName\"..."
        if (c.spineObject.state.hasAnimation(animName)) {
            c.playAnimation(0, animName)
            c.setActive(true)
            return
        }
        s += "\nfailed with animName=\"$animName\""
        animName = c.turnName
        s += "\ntrying #3 animName=\"$animName\"..."

        if (c.spineObject.state.hasAnimation(animName)) {
            c.playAnimation(0, animName)
            c.updateDirection()
            c.setActive(true)
            return
        }
        s += "\nfailed with animName=\"$animName\""
        throw IllegalStateException("${c.actor.getName()}.setState() Can't find animation to move" + s)
    }

    /**
     * Picks the facing for the move and starts the matching animation. Returns false only when a
     * frozen actor would need to flip.
     */
    protected open fun tryFlip(nodeIndex: Int): Boolean {
        c.actor.setVisible(true)
        val o = c.worldPosition
        c.setLookTarget(o)

        val target = c.waypointsSet.node(nodeIndex).position() + offset

        val d = c.toImageSpaceDelta(c.lookTarget, target)
        val direction = d.normalized()

        val isFront = direction.values[1] > -0.1f

        // Direction 2 faces positive image x and 1 faces negative; zero x counts as 1.
        val newDirection = if (d.values[0] > 0) {
            2
        } else {
            1
        }
        val flipped = newDirection != c.direction
        if (c.isFrozen && flipped) {
            return false
        }

        if (!c.hasTurnAnimationFlag() || !flipped) {
            c.setDirection(newDirection)
            playWalkAnimation(d)
        } else {

            c.setDirection(newDirection)
            val angle = acos(abs(direction.values[0])) * 57.29578f

            var directionWalkName = c.getTurnAnimationName(angle, isFront)

            val entries = c.getFlipTransitions(c.trackEntries[0], directionWalkName)

            if (entries != null) {
                if (c.spineObject.state.hasAnimation(entries[0])) {

                    // The second transition entry, when present, replaces the first as the entry
                    // whose completion starts the walk.
                    var te = c.runTransitionAnimations(c.trackEntries[0], entries[0], false)
                    if (entries.size > 1) {
                        te = c.playAnimation(0, entries[1], loop = false, queue = true)
                    }
                    te?.runOnComplete {
                        if (entries[0] == c.animationBase + "/turn") {
                            // After a turn animation the actor gets an initial horizontal velocity
                            // in its new facing, scaled further by walk speed in walk mode.
                            c.velocity.values[0] = c.animSpeedFactor * Direction.sign(c.direction) / c.angleTolerance
                            if (c.animationBase == "walk")
                                c.velocity.values[0] *= c.walkSpeed
                        }
                        playWalkAnimation(d)
                    }
                    return true
                }
                else{
                    if(c.isDebugEnabled)
                        p("=== WARNING: ${c.actor.getName()}: no full flip animation found from: \"${c.trackEntries[0]}\" to \"${directionWalkName}\". Animation can look weird")
                }
            }
            // Falls back to a plain flip when no transition list exists or its first animation is
            // missing.
            c.flipAnimation(isFront, directionWalkName){
                playWalkAnimation(d)
            }
        }

        return true
    }
}
