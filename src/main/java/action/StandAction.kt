package action

import geom.Transform

/**
 * Stands braking after a move: held (true) it stays until another action replaces it, as the cow
 * does while milked; otherwise it finishes once the actor has stopped.
 */
class StandAction(private val hold: Boolean) : Action() {
    override val name: String
        get() = "stand(hold=$hold)"

    override fun update(dt: Float) {
        owner.applyForce(Transform(0f), owner.angleTolerance, dt)
        // Below a speed of 1 the actor counts as stopped; a held stand never finishes by itself.
        if (!hold && owner.velocity.length() < 1f) finish()
    }
}
