package character

import actors.ActorHandle
import app.chicken.Chicken

/** The village's chickens; each one's type id is the point it keeps to. */
class ChickenFlock {
    private val handles = ArrayList<ActorHandle>()

    fun add(handle: ActorHandle) {
        handles.add(handle)
    }

    fun forEachChicken(action: (Chicken) -> Unit) {
        // Handles whose script is not a Chicken are skipped.
        handles.mapNotNull { it.script as? Chicken }.forEach(action)
    }

    /** Calls the chickens to the given point to be fed. */
    fun feed(point: Int) {
        // Every chicken is sent to the same point.
        forEachChicken { it.runTo(point) }
    }
}
