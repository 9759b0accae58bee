/*
 * Hands a script to the owner and waits idle until the script's listener fires, then runs the
 * optional callback and finishes.
 */
package action

import script.Script

class RunScriptAction(private val script: Script, private val onComplete: ((Script) -> Unit)?) : Action() {

    override val name = "runScript"

    override fun start() {
        script.addListener { r -> onScriptDone(r) }
        owner.runScript(script)
    }

    override fun update(dt: Float) {}

    private fun onScriptDone(r: Script) {
        onComplete?.invoke(r)
        // A finished actor takes no next action.
        if (owner.isFinished) return
        finish()
    }
}
