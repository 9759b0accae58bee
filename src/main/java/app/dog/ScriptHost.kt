/*
 * Cycles the dog between a 25–35 s DelayScript and a visit script. When a visit finishes,
 * onScriptDone schedules the delay; when the delay finishes, onIdleDone queues a DogEntranceScene.
 * Visits started from outside also use onScriptDone and so join the cycle. doStart opens it with a
 * delay.
 */
package app.dog

import character.VillageLandscape
import rs.lib.mp.gl.actor.ActorController
import script.DelayScript
import script.Script
import actors.ActorHandle
import platform.BuildFlags
import platform.SeedSource
import kotlin.random.Random

class ScriptHost(private val spineActor: ActorHandle) : ActorController(spineActor) {
    private val landscape = spineActor.landscapeView

    private val lifePart = (landscape.landscape as VillageLandscape).lifePart

    private val pixiContainer = lifePart.pixiContainer

    /**
     * Lazy, so the seed is drawn on first use.
     */
    private val random: Random by lazy {
        Random(SeedSource.next())
    }

    private val onIdleDone = object: Script.Listener {
        override fun onFinish(s: Script) {
            scheduleRandomScript()
        }
    }

    private val onScriptDone = object: Script.Listener {
        override fun onFinish(s: Script) {
            scheduleIdle()
        }
    }

    fun getActiveScript(): Script? {
        return script
    }

    /** The running visit, as the fetch game reads it. */
    val childScript: Script? get() = script

    @JvmName("startVisit")
    fun setScript(script: Script) {
        startScript(script, onScriptDone)
    }

    fun queueAnyScript() {
        queueScriptAt(-1)
    }

    fun queueScriptAt(startType: Int) {
        // Deferred until the actor is ready; queueAnyScript passes -1.
        spineActor.whenReady { _ ->
            val script = DogEntranceScene(spineActor, startType)
            startScript(script, onScriptDone)
        }
    }

    fun queueWalkIn() {
        spineActor.whenReady { _ ->
            val script = WalkAcrossScript(spineActor)
            startScript(script, onScriptDone)
        }
    }

    /**
     * Waits 25 to 35 seconds, then starts a random script.
     */
    private fun scheduleIdle() {
        // The cycle stops here once the host is disposed or stopped.
        if (!isDisposed && isRunning) {
            // nextLong's upper bound is exclusive: 25000 to 34999.
            val script = DelayScript(random.nextLong(25000L, 35000L))
            script.ticker = landscape.context.ticker

            startScript(script, onIdleDone)
        }
    }

    /**
     * Starts a door script once the actor is ready: the bench routine while music or a
     * grandparent's bench is on, else a random start.
     */
    private fun scheduleRandomScript() {
        if (isDisposed || !isRunning) return
        // In test mode nothing is queued after the delay, so the cycle ends.
        if (BuildFlags.isTestMode) return
        queueAnyScript()
    }


    override fun doStart() {
        // The delay is scheduled before super.doStart runs.
        scheduleIdle()
        super.doStart()
    }

}
