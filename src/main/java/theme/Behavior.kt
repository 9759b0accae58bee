package theme

import rs.lib.mp.pixi.PointerEvent

/**
 * A behaviour a theme walker takes up: activated when the man takes it, updated on each of his
 * steps, deactivated when he leaves it (Man.setBehavior, Man.runScript).
 */
abstract class Behavior(protected val man: Man) {
    /**
     * Every hook does nothing by default; subclasses override only what they need.
     */
    open fun onActivate() {
    }

    open fun onDeactivate() {
    }

    open fun onUpdate(deltaTime: Long) {
    }

    open fun onTriggered(e: PointerEvent) {
    }
}
