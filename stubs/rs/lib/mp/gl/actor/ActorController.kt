// Plain stand-in for the engine's actor controller: a script run on an actor that starts one
// child script at a time on the actor's ticker and tells the given listener when it ends.
package rs.lib.mp.gl.actor

import actors.ActorHandle
import script.Script

open class ActorController(val actor: ActorHandle) : Script() {
    /** The child script now running, or null. */
    var script: Script? = null

    val isDisposed: Boolean
        get() = isFinished

    /** Starts a child script in place of the running one, which is cancelled without telling its listener. */
    fun startScript(child: Script, listener: Script.Listener?) {
        val old = script
        script = child
        old?.cancel()
        if (child.ticker == null) child.ticker = ticker ?: actor.landscapeView.context.ticker
        child.addListener(object : Script.Listener {
            override fun onFinish(script: Script) {
                if (this@ActorController.script !== script) return
                this@ActorController.script = null
                if (!isFinished) listener?.onFinish(script)
            }
        })
        child.start()
    }

    override fun doStart() {
        onStart()
    }

    override fun doFinish() {
        val child = script
        script = null
        child?.cancel()
    }

    open fun onStart() {
    }

    fun dispose() {
        cancel()
    }
}
