// Plain stand-in for the engine's UI container and UI stage: a display container over a
// background that can be invalidated and validated; values are held, nothing is drawn.
package rs.lib.mp.ui

import backgrounds.Background
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage
import styles.Style

open class UiContainer(val background: Background) : Container() {
    var isInvalid = false
        private set

    init {
        addChild(background)
    }

    override fun getStage(): UiStage? = super.getStage() as? UiStage

    fun invalidate() {
        isInvalid = true
    }

    fun validate() {
        isInvalid = false
    }
}

/** A stage with its style; validating it validates its invalid UI containers. */
class UiStage(renderer: Renderer, val style: Style) : Stage(renderer) {
    fun validate() {
        children.filterIsInstance<UiContainer>().forEach { it.validate() }
    }
}
