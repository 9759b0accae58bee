package building

import app.house.RoomWindowFactory
import rs.lib.mp.pixi.Container

/** A house: its rooms, made by its window factory. */
class House : Container() {
    val windowFactory = RoomWindowFactory(this)

    /**
     * Only Room children count, in child order.
     */
    fun rooms(): List<Room> = children.filterIsInstance<Room>()

    fun windows(): List<Window> = rooms().flatMap { it.windows }
}
