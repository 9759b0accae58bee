/*
 * Ends a character's movement by playing a stop-style animation and, when stopAtTarget is set,
 * pulling the actor onto targetX. enter picks the first stop animation the skeleton actually has
 * and plays it on track 0. Each update advances that track and passes snapToTarget to updateTrack
 * as its callback. It then decays the actor's offset from the target and its horizontal velocity,
 * at a rate that grows as the animation progresses.
 */
package action

import kotlin.math.exp
import kotlin.math.sign
import rs.core.severe

typealias StopAction = StopMoveCommand

/**
 * stopAtTarget decides whether update pulls the actor toward targetX; the no-argument constructor
 * turns that pull off.
 */
class StopMoveCommand(private val stopAtTarget: Boolean, private val targetX: Float) : Action() {
    override val name: String = "stopMove"

    constructor() : this(false, 0f)

    /**
     * Does nothing unless stopAtTarget is set; otherwise it puts the actor exactly on targetX and
     * zeroes all three velocity components.
     */
    private fun snapToTarget(command: StopMoveCommand) {
        if (command.stopAtTarget) {
            command.getCharacter().actor.worldX = command.targetX
            val velocity = command.getCharacter().velocity
            val v = velocity.getData()
            v[0] = 0f
            v[1] = 0f
            v[2] = 0f
        }
    }

    override fun update(dt: Float) {
        // Side of the target before this frame's decay, compared afterwards to detect a crossing.
        val sign = sign(getCharacter().actor.worldX - targetX)
        updateTrack(0, dt) { snapToTarget(this) }
        if (stopAtTarget) {
            val trackEntry = checkNotNull(getCharacter().trackAnimations[0])
            // Progress through the current loop of track 0 lies in [0,1) after the modulo, and is
            // squared and scaled to a decay rate below 6; halfway gives t = 1.5, so with dt = 0.1
            // the offset shrinks by exp(-0.15) ≈ 0.86.
            var t = trackEntry.trackTime / trackEntry.trackDuration
            t %= 1f
            t = 6 * t * t
            // Decay position and horizontal velocity toward the target, faster as the animation progresses
            val character = getCharacter()
            character.actor.worldX = targetX + (character.actor.worldX - targetX) * exp(-dt * t).toFloat()
            val velocity = getCharacter().velocity
            val v = velocity.getData()
            // Only the x component decays here; y and z keep their values unless the crossing
            // check below zeroes them.
            v[0] = 0f + (v[0] - 0f) * exp(-dt * t).toFloat()
            // Overshot the target: snap to it and stop
            if (sign != sign(getCharacter().actor.worldX - targetX)) {
                getCharacter().actor.worldX = targetX
                val velocity2 = getCharacter().velocity
                val v2 = velocity2.getData()
                v2[0] = 0f
                v2[1] = 0f
                v2[2] = 0f
            }
        }
    }

    override fun enter() {
        // Candidates are tried in this order and the first one present wins; with animationBase
        // "walk" they are walk/stop, walk/walk_stop, walk/end and walk/walk_finish.
        for (animationName in listOf(
            getCharacter().animationBase + "/" + "stop",
            getCharacter().animationBase + "/" + getCharacter().animationBase + "_stop",
            getCharacter().animationBase + "/end",
            getCharacter().animationBase + "/" + getCharacter().animationBase + "_finish"
        )) {
            if (getCharacter().spineObject.state.hasAnimation(animationName)) {
                getCharacter().runTransitionAnimations(getCharacter().trackNames[0], animationName, false)
                if (getCharacter().animationBase == "run") {
                    getCharacter().walk()
                }
                return
            }
        }
        // Reached only when none of the four candidates exists, so nothing is played.
        severe("${getCharacter().actor.name} CommandStopMove.set() Can't find animation to stop walking")
    }
}
