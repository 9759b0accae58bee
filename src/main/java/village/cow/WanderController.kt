/*
 * Alternates a cow between timed pauses and idle CowActor scripts. onStart begins with a 25–35 s
 * delay. When it finishes, an idle script with a random start type 0–2 runs, unless the controller
 * is disposed, stopped or idle is suppressed; when that script finishes, the next delay starts.
 */
package village.cow

import actors.ActorHandle
import platform.BuildFlags
import platform.Clock
import rs.lib.mp.gl.actor.ActorController
import script.Script
import script.DelayScript
import kotlin.random.Random

class WanderController(spineActor:ActorHandle) : ActorController(spineActor) {
    private val landscape = spineActor.landscapeView
    /**
     * Seeded from the clock on first use.
     */
    private val random = lazy { createRandom() }
    private fun getRandom() = random.value

    private fun createRandom(): Random {
        return Random(Clock.now())
    }

    fun getCurrentScript(): Script? {
        return script
    }

    @get:JvmName("currentCowScript")
    val currentScript: Script?
        get() = script

    fun runScript(script:Script) {
        startScript(script, idleDoneListener)
    }

     fun startIdle() {
         // nextInt(3) yields 0, 1 or 2, the only start types CowActor accepts.
         runIdleAt(getRandom().nextInt(3))
    }

    fun runIdleAt(i:Int) {
        actor.whenReady { _: ActorHandle -> startScript(CowActor(actor, i), idleDoneListener) }
    }

    private fun startWalk() {
        // The upper bound is exclusive. The delay runs on the landscape ticker.
        val script = DelayScript(getRandom().nextLong(25000, 35000))
        script.setTicker(landscape.context.ticker)
        startScript(script, walkDoneListener)
    }

    private fun maybeStartIdle() {
        if (!isDisposed && isRunning && !BuildFlags.suppressIdle) {
            startIdle()
        }
    }

    override fun onStart() {
        startWalk()
        super.onStart()
    }

    private val walkDoneListener: Script.Listener = object : Script.Listener {
        override fun onFinish(script: Script) {
            maybeStartIdle()
        }
    }

    private val idleDoneListener: Script.Listener = object : Script.Listener {
        override fun onFinish(script: Script) {
            // Finished idle or runScript scripts always lead back to a delay.
            startWalk()
        }
    }
}
