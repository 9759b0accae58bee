package action

import character.SpineVillageActor
import script.Script

class RunScriptAction(private val script: Script, private val onComplete: ((SpineVillageActor) -> Unit)?) : Action() {

    override val description = "runScript"

    override fun start() {
        // The listener is registered before running, so a script that ends during runScript is
        // still seen.
        script.events.onFinished { r -> onScriptDone(r) }
        c.runScript(script)
    }

    override fun update(dt: Float) {}

    private fun onScriptDone(r: Script.RunResult) {
        onComplete?.invoke(c)
        // The action stays unfinished while c.scriptFinished is set.
        if (c.scriptFinished) return
        finish()
    }
}
