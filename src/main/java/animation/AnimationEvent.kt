package animation

import rs.core.event.DataEvent

/**
 * An armature animation's event; its data is the animation's name.
 */
class AnimationEvent(private val animationName: String) : DataEvent(animationName) {
    /**
     * Returns the same string that was given to DataEvent as the event's data.
     */
    fun getAnimationName(): String = animationName
}
