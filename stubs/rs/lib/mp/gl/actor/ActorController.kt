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

    fun startScript(child: Script, listener: Script.Listener?) {
        script?.cancel()
        script = child
        if (child.ticker == null) child.ticker = ticker ?: actor.landscapeView.context.ticker
        child.addListener(object : Script.Listener {
            override fun onFinish(script: Script) {
                if (this@ActorController.script === script) this@ActorController.script = null
                if (!isFinished) listener?.onFinish(script)
            }
        })
        child.start()
    }

    override fun doStart() {
        onStart()
    }

    override fun doFinish() {
        script?.cancel()
    }

    open fun onStart() {
    }

    fun dispose() {
        cancel()
    }
}
