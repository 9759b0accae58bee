/*
 * Times a single animation track: update moves the animation's clock forward, and when the clock
 * reaches DURATION it stops and tells the "complete" listeners the animation's name. update does
 * nothing until play starts the clock; prepare and reset leave it stopped.
 */
package armature

import animation.AnimationEvent
import rs.core.event.DataEvent
import rs.core.event.EventListener

/**
 * An armature of a walker's body with one animation track; a played animation lasts DURATION ms
 * (at speed 1) and then tells the "complete" listeners.
 */
class SitArmature {
    inner class Animation {
        private var name: String? = null
        private var speed = 1f
        /**
         * A time of -1 means stopped; update skips the clock while it is below zero.
         */
        private var time = -1f

        fun setSpeed(value: Float) {
            speed = value
        }

        fun prepare(value: String) {
            name = value
            time = -1f
        }

        fun play(value: String, direction: Int) {
            name = value
            time = 0f
        }

        fun reset() {
            time = -1f
        }

        fun update(deltaTime: Long) {
            val current = name ?: return
            if (time < 0f) return
            // Speed scales the time that passes: at speed 0.5 a 16 ms tick adds 8, so a play
            // completes after 2000 ms.
            time += deltaTime * speed
            if (time >= DURATION) {
                // The clock stops before dispatch, so a listener that calls play starts a fresh
                // run that this update does not cancel.
                time = -1f
                dispatch("complete", AnimationEvent(current))
            }
        }
    }

    private val animation = Animation()
    private val listeners = HashMap<String, MutableList<EventListener<DataEvent>>>()

    fun getAnimation(): Animation = animation

    fun addEventListener(type: String, listener: EventListener<DataEvent>) {
        // Adding the same listener twice makes it run twice on each dispatch.
        listeners.getOrPut(type) { ArrayList() }.add(listener)
    }

    fun removeEventListener(type: String, listener: EventListener<DataEvent>) {
        listeners[type]?.remove(listener)
    }

    fun update(deltaTime: Long) {
        animation.update(deltaTime)
    }

    private fun dispatch(type: String, event: DataEvent) {
        // Listeners run over a copy, so one may remove itself while the event is being dispatched.
        listeners[type]?.toList()?.forEach { it.onEvent(event) }
    }

    companion object {
        const val DURATION = 1000f
    }
}
