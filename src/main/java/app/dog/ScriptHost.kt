package app.dog

import character.VillageLandscape
import rs.lib.mp.gl.actor.ScriptRunner
import script.DelayScript
import script.Script
import actors.ActorHandle
import platform.BuildFlags
import util.SeedSource
import kotlin.random.Random

/**
 * Runs a loop: any script finishes, then an idle delay runs, then a random door script, then
 * another delay.
 */
class ScriptHost(private val spineActor: ActorHandle) : ScriptRunner(spineActor) {
    private val landscape = spineActor.landscapeView

    /**
     * The cast throws ClassCastException if the scene is not a VillageLandscape.
     */
    private val villageLandscape = (landscape.scene as VillageLandscape).lifePart

    private val pixiContainer = villageLandscape.pixiContainer

    /**
     * Lazy, so the seed is drawn only on first use.
     */
    private val random: Random by lazy {
        Random(SeedSource.next())
    }

    private val onIdleDone = object: Script.OnScriptFinishListener {
        override fun onFinished(s: Script) {
            scheduleRandomScript()
        }
    }

    private val onScriptDone = object: Script.OnScriptFinishListener {
        override fun onFinished(s: Script) {
            scheduleIdle()
        }
    }

    fun getActiveScript(): Script? {
        return script
    }

    fun queueScript(script: Script) {
        addScript(script, onScriptDone)
    }

    fun queueAnyScript() {
        queueScriptAt(-1)
    }

    fun queueScriptAt(routeNodeIndex: Int) {
        // Script creation waits until the actor is ready.
        spineActor.whenReady { _ ->
            val script = DoorScript(spineActor, routeNodeIndex)
            addScript(script, onScriptDone)
        }
    }

    fun queueWalkIn() {
        spineActor.whenReady { _ ->
            val script = WalkAcrossScript(spineActor)
            addScript(script, onScriptDone)
        }
    }

    /**
     * Waits 25 to 35 seconds, then starts a random script.
     */
    private fun scheduleIdle() {
        if (!isDisposed && isActive) {
            // nextLong excludes its upper bound, giving 25000 to 34999 ms.
            val script = DelayScript(random.nextLong(25000L, 35000L))
            // Counts on the landscape ticker, so the delay follows that ticker's time.
            script.ticker = landscape.context.ticker

            addScript(script, onIdleDone)
        }
    }

    /**
     * Starts a door script at a random node once the actor is ready.
     */
    private fun scheduleRandomScript() {
        if (isDisposed || !isActive) return
        // In test mode the loop stops after the first delay.
        if (BuildFlags.isTestMode) return
        spineActor.whenReady { _ ->
            val script = DoorScript(spineActor, random.nextInt(5))
            addScript(script, onScriptDone)
        }
    }


    override fun doStart() {
        scheduleIdle()
        super.doStart()
    }

}
