// Plain stand-in for the engine's actor controller: a script run on an actor that starts one
// child script at a time on the actor's ticker and tells the given listener when it ends.
package rs.lib.mp.gl.actor

import actors.ActorHandle
import script.Script

open class ActorController(val actor: ActorHandle) : Script() {
    /** The child script now running, or null. */
    var currentScript: Script? = null
        private set

    val isDisposed: Boolean
        get() = isFinished

    fun startScript(script: Script, listener: Script.Listener?) {
        currentScript?.cancel()
        currentScript = script
        if (script.ticker == null) script.ticker = ticker ?: actor.landscapeView.context.ticker
        script.addListener(object : Script.Listener {
            override fun onFinish(script: Script) {
                if (currentScript === script) currentScript = null
                if (!isFinished) listener?.onFinish(script)
            }
        })
        script.start()
    }

    override fun doStart() {
        onStart()
    }

    override fun doFinish() {
        currentScript?.cancel()
    }

    open fun onStart() {
    }

    fun dispose() {
        cancel()
    }
}
