package theme

import geom.Vec2
import rs.core.event.DataEvent
import rs.core.event.Event

/**
 * A walker of the theme: a man with a body, on his walker's route graph. He takes up one
 * behaviour at a time, or walks a move script; update advances his body, behaviour and script.
 */
class Man(private val walker: Walker, private val body: Body?) {
    class Context {
        /** Dispatches a DataEvent holding a context.ContextDelta when the theme's context changes. */
        val onChange = Event<DataEvent>()
    }

    private val context = Context()
    private var walking = false
    var position = Vec2(0f)
    var behavior: Behavior? = null
        private set
    var script: MoveScript? = null
        private set

    fun getWalker(): Walker = walker

    /**
     * Throws for a man made without a body.
     */
    fun getBody(): Body = checkNotNull(body)

    fun getContext(): Context = context

    fun isWalking(): Boolean = walking

    fun setWalking(value: Boolean) {
        walking = value
    }

    fun setBehavior(value: Behavior?) {
        // The old behaviour deactivates before the new one activates; setting the same one again
        // deactivates and reactivates it.
        behavior?.onDeactivate()
        behavior = value
        value?.onActivate()
    }

    /** The man leaves his behaviour and walks the script's path. */
    fun runScript(value: MoveScript) {
        // Drops the behaviour first, so it is not updated while the script walks.
        setBehavior(null)
        script = value
        setWalking(true)
    }

    fun update(deltaTime: Long) {
        body?.update(deltaTime)
        behavior?.onUpdate(deltaTime)
        val s = script ?: return
        s.update(deltaTime)
        // The finished script is dropped and walking stops in the same update.
        if (s.isFinished) {
            script = null
            setWalking(false)
        }
    }
}
