package action

import geom.Transform

typealias DelayAction = WaitAction
typealias PauseAction = WaitAction

/**
 * Waits the given time, standing with its current animation, then finishes.
 */
open class WaitAction(private val ms: Int) : Action() {
    private var elapsedMs = 0f

    override val name: String
        get() = "wait($ms)"

    override fun update(dt: Float) {
        // dt is in seconds, so 0.016 s adds 16 ms and wait(500) ends after about 32 steps.
        elapsedMs += dt * 1000f
        owner.applyForce(Transform(0f), owner.angleTolerance, dt)
        if (elapsedMs >= ms) finish()
    }
}
