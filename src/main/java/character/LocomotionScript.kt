/*
 * Runs a character's walk, run and turn locomotion. The inner turn action flips the facing once
 * its clip completes and resets horizontal velocity. The overrides choose transition clips and
 * their timing between walk, run and turn animations. doTick runs the inherited tick and then the
 * update hook, and an empty queue calls planNext.
 */
package character

import action.Action
import actors.ActorHandle
import nav.Direction
import kotlin.math.abs
import geom.Transform

abstract class LocomotionScript(id: String, actor: ActorHandle, flags: Int = 0, extra: Any? = null) :
    SpineVillageActor(id, actor, flags.toUInt()) {
    inner class TurnAction(private val side: Int) : Action() {
        private val turnName = "turn(" + Direction.nameOf(side) + ")"
        /**
         * Renaming the generated setter keeps it from clashing with the explicit setAnimSuffix on
         * the JVM.
         */
        @set:JvmName("assignAnimSuffix")
        var animSuffix = "turn"

        fun setAnimSuffix(value: String) {
            animSuffix = value
        }

        override val name: String
            get() = turnName

        override fun start() {
            displayObject.setVisible(true)
            if (side == direction) {
                finish()
                return
            } else {
                val animName = animationBase + "/" + animSuffix
                // Both branches play the same clip on track 0, and walk() is called first only
                // when the state reports that the clip exists.
                if (spineObject.state.hasAnimation(animName)) {
                    walk()
                    playAnimation(0, animationBase + "/" + animSuffix, false)
                } else {
                    playAnimation(0, animationBase + "/" + animSuffix, false)
                }
            }
        }

        override fun update(dt: Float) {
            val phys = Transform(0f)
            applyForce(phys, 4f, dt)
            val te = checkNotNull(trackAnimations()[0])
            if (te.isComplete()) {
                direction = Direction.opposite(direction)
                updateDirectionStatic()
                // All three components are zeroed, then only x is set to animSpeedFactor times the
                // direction's sign over angleTolerance, and scaled by walkSpeed for walk. For
                // example, factor 2, sign -1 and tolerance 4 give -0.5.
                velocity.values()[0] = 0f
                velocity.values()[1] = 0f
                velocity.values()[2] = 0f
                val v = animSpeedFactor * Direction.sign(direction) / angleTolerance
                velocity.values()[0] = v
                if (animationBase == "walk") velocity.values()[0] *= walkSpeed
                finish()
            }
        }

        init {
            // Sides other than 1 or 2 throw IllegalArgumentException at construction.
            require(listOf(1, 2).contains(side))
        }
    }

    override fun blendParam(name: String, z: Float): Float {
        val regularWalkSpeed = walkFactor * walkSpeed
        var a = 0f
        if (name == "run/walk_run") {
            // smoothstep easing between walk and run speed
            val f = z * z * (3 - 2 * z)
            a = regularWalkSpeed + (runSpeed - regularWalkSpeed) * f
        } else if (name == "run/run_walk") {
            // The cube root of the smoothstep pulls the curve toward walk speed early. At z = 0.5,
            // f = 0.5 and its cube root is about 0.79, so the result is about 79% of the way from
            // runSpeed to walk speed.
            val f = z * z * (3 - 2 * z)
            a = (regularWalkSpeed - runSpeed) * Math.pow(f.toDouble(), (1f / 3f).toDouble()).toFloat() + runSpeed
        } else a = super.blendParam(name, z)
        return a
    }

    override fun getTurnTransition(cur: String, next: String): Array<String>? {
        val a0 = angleOf(cur)
        val a1 = angleOf(next)
        // For example, angles 45 and 120 differ by 75, so no turn is inserted and null is
        // returned.
        val needsTurn = a0 == 0 || a1 == 0 || abs(a0 - a1) >= 90
        if (needsTurn) {
            return arrayOf(animationBase + "/turn")
        }
        return null
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        val anim0Name = cur.substringAfter("/")
        if (anim0Name.endsWith("turn")) return 0f
        if (cur.startsWith("walk/transition/")) return 0f
        return super.getTransitionDelay(cur, next)
    }

    override fun getSpecialTransitions(): Set<String> = super.getSpecialTransitions() + setOf("run/walk_run", "run/run_walk")

    protected fun turnDuration(animName: String, factor: Float, animSpeedFactor: Float): Float {
        // time = 0.5 × factor × (0.5 + duration × speed) × animSpeedFactor, multiplied by 1.35
        // under inertia. Duration 2 with everything else at 1 gives 1.25, or about 1.69 with
        // inertia.
        val d = 0.5f * factor
        val animDuration = spineObject.state.getAnimationDuration(animName)
        val t = durationScale(0, animName)

        val adur = 0.5f + animDuration * t
        // A near-zero duration is treated as a missing clip and throws IllegalStateException.
        check(animDuration > 1E-6f) { "probably animation $animName not found" }
        var time = d * adur * animSpeedFactor
        when (movementState) {
            MovementMode.INERTIA -> time *= 1.35f
            MovementMode.NO_INERTIA -> {}
        }
        return time
    }

    override fun getRunWalkTransition(cur: String, next: String): Array<String>? {
        // Only a direct switch between the base walk and run clips gets a blend clip. Other pairs
        // use the inherited choice.
        when (cur) {
            "walk/0", "walk/default" -> if (next == "run/0" || next == "run/default") {
                return arrayOf("run/walk_run")
            }
            "run/0", "run/default" -> if (next == "walk/0" || next == "walk/default") {
                return arrayOf("run/run_walk")
            }
        }
        return super.getRunWalkTransition(cur, next)
    }

    private fun angleOf(name: String): Int = getRotationAngle(name)

    private fun durationScale(track: Int, name: String): Float = getAnimationSpeed(track, name)

    open fun getMoveDuration(animName: String): Float {
        return 0f
    }

    // The cow's names for its hooks: the mix time between two clips (NaN: the rules above), a
    // step of the script, and what to do next when the queue is empty
    protected open fun getTransitionTime(cur: String, next: String): Float = Float.NaN

    protected open fun update(dt: Long) {}

    protected open fun planNext() {}

    override fun doTick(deltaMs: Long) {
        super.doTick(deltaMs)
        update(deltaMs)
    }

    override fun onQueueEmpty() = planNext()

    companion object {}

    init {
        speedLimit = 1f
        inertiaFactor = 1f
        diagonalSpeedFactor = 1f
        maxVelocity = 1f
    }
}
