package app.grandma

import actors.ActorHandle
import rs.lib.mp.gl.actor.ActorController
import script.DelayScript
import script.Script

/**
 * Grandma's controller: runs one grandma script at a time on her actor and gives her scripts the
 * skin to wear. Grandma's picker (GrandmaMilkBowlController) is one; a plain one runs a script it
 * is given (attach).
 */
open class GrandmaController(actor: ActorHandle) : ActorController(actor) {
    open fun skinName(): String = "russian"

    fun attach(script: Script) {
        // No listener is passed, so nothing is called back when the script finishes.
        startScript(script, null)
    }

    /** Grandma stands still for the given seconds (the winter track's wait). */
    fun setDelay(seconds: UInt) {
        // Seconds become the delay script's milliseconds, e.g. 25 gives 25000.
        attach(DelayScript(seconds.toLong() * 1000))
    }
}
