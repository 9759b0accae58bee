package creatures

import landscape.LandscapeView

/** What a creature is made with: its speed factor, whether it collides, and the landscape view it lives in. */
open class CreatureContext {
    var speedFactor = 1f
    var collision = false
    /**
     * Set only through attachTo, and null until the creature has been attached to a view.
     */
    var layer: LandscapeView? = null
        private set

    fun attachTo(layer: LandscapeView) {
        this.layer = layer
    }
}
