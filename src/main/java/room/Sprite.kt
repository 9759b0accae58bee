package room

import building.Window
import rs.lib.mp.pixi.Quad

/** A sprite shown in a window of the house (placeholder: one solid shape). */
class Sprite(val window: Window, name: String) : Quad() {
    /**
     * Set on the Quad itself; the constructor takes the name as a plain parameter.
     */
    init {
        this.name = name
    }
}
