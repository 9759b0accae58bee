package landscape

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject

/**
 * A named backdrop of the landscape: its layers (items), back to front.
 */
open class Backdrop(name: String) : Container() {
    init {
        this.name = name
    }

    /**
     * Each item is added on top, so items must be added from back to front.
     */
    fun addItem(item: DisplayObject) {
        addChild(item)
    }
}
