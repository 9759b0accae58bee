package character

import actors.ActorHandle
import geom.Vec2
import landscape.LandscapeView
import rs.lib.mp.spine.SpineTrackEntry

/**
 * The house the characters come out of and go into: its entrance at the door's waypoint, and the
 * door's animations, played on the door actor ("door") once the house puts one in the village.
 */
class HomeDoor(private val view: LandscapeView) {
    /**
     * Null until the house adds an actor named "door" to the container; play and queue then return
     * null and do nothing.
     */
    val door: ActorHandle?
        get() = view.container.getChildByName("door") as? ActorHandle

    fun getEntrance(side: Int): Vec2 = view.graph.getNode(DOOR_NODE).position

    fun play(name: String, timeScale: Float): SpineTrackEntry? =
        door?.spineObject?.state?.setAnimation(0, name, false)?.also { it.setTimeScale(timeScale) }

    /**
     * Queues after the current entry on track 0 with no delay, while play replaces what track 0 is
     * playing.
     */
    fun queue(name: String, timeScale: Float, loop: Boolean): SpineTrackEntry? =
        door?.spineObject?.state?.addAnimation(0, name, loop, 0f)?.also { it.setTimeScale(timeScale) }

    companion object {
        const val DOOR_NODE = 2
    }
}
