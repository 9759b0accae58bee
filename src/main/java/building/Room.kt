package building

import rs.lib.mp.pixi.Container

/** A room of a house, with its windows (and whatever else is added to it, such as doors). */
class Room : Container() {
    val windows = mutableListOf<Window>()

    /**
     * This keeps windows and the display children in step; add windows only through here.
     */
    fun add(window: Window) {
        windows.add(window)
        addChild(window)
    }
}
