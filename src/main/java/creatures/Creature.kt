package creatures

import landscape.LandscapeView
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.Ticker

/**
 * A small creature of a landscape, placed in its world and ticked by its ticker until it has
 * exited. Direction 1 faces left, 2 right.
 */
open class Creature(val context: CreatureContext) : Actor(), Ticker.Listener {
    /**
     * Throws at construction if the context has no layer.
     */
    val landscapeView: LandscapeView = checkNotNull(context.layer)
    /**
     * Starts facing right.
     */
    var direction = 2
    var isEdgeMode = false
        private set

    val screenX: Float
        get() = landscapeView.camera.projectX(worldX, worldZ)

    /**
     * The creature is drawn and ticked as soon as it exists, and doDispose takes it off the ticker
     * again.
     */
    init {
        landscapeView.container.addChild(this)
        landscapeView.context.ticker.add(this)
    }

    /** While in edge mode the creature may walk past the street's edges. */
    fun setEdgeMode(value: Boolean) {
        isEdgeMode = value
    }

    /** The creature has left the landscape. */
    fun exited() {
        // Leaving disposes the creature, which also removes it from the ticker.
        dispose()
    }

    override fun onTick(deltaMs: Long) {
        tick(deltaMs)
    }

    open fun tick(dt: Long) {
        // The screen position is recomputed from the world position on every tick, so overrides
        // must call super.tick for the creature to move on screen.
        x = screenX
        y = landscapeView.camera.projectY(worldY, worldZ)
    }

    override fun doDispose() {
        landscapeView.context.ticker.remove(this)
        super.doDispose()
    }
}
