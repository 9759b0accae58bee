package layer

import rs.lib.mp.pixi.Container

/**
 * A hill layer of a backdrop, raised by its offset; an anchored layer stays put when the camera
 * moves.
 */
open class Hill(name: String, offset: Float) : Container() {
    var isAnchored = false

    init {
        this.name = name
        setOffset(offset)
    }

    fun setOffset(offset: Float) {
        // Stage y grows downward, so a negative y raises the hill. For example, offset 20 gives y
        // -20.
        y = -offset
    }
}
