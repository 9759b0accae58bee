/*
 * Spawns tractors in a timed loop. Starting arms a random delay; when it ends, a tractor spawns if
 * the horse script allows it, otherwise the delay is re-armed. Each tractor's finish arms the next
 * delay. The loop stops once the controller is disposed or not started, or in release builds.
 */
package village.vehicle

import app.village.horse.ScriptHorseController
import character.VillageLandscape
import platform.BuildFlags
import runtime.Platform
import kotlin.random.Random
import kotlin.random.nextInt
import rs.lib.mp.gl.actor.ActorController
import script.DelayScript as Delay
import script.Script
import actors.ActorHandle

class VehicleSpawner(private val spineActor: ActorHandle) : ActorController(spineActor) {
    /**
     * The generator is seeded from the platform seed on first use.
     */
    private val random by lazy {
        Random(Platform.randomSeed())
    }

    private val landscapeView = spineActor.landscapeView
    private val lifePart by lazy { (landscapeView.landscape as VillageLandscape).lifePart }
    private val horse: ScriptHorseController
        get() = lifePart.horseActor.script as ScriptHorseController

    private fun addTractor(
        type: Int,
        cargo: Int,
        actor: ActorHandle
    ) {
        // cargo is passed as the tractor's index.
        val tractor = TractorActor(actor, type,cargo)
        startScript(tractor, spawnListener)
    }

    private fun spawnAt(type: Int, cargo:Int) {
       // The tractor is only created once the spine actor is ready.
       spineActor.whenReady { addTractor(type, cargo, it)
        }
    }

    fun spawnRandomly(cargo:Int = 0) {
        // nextInt(2) yields start type 0 (left edge) or 1 (right edge).
        spawnAt(random.nextInt(2), cargo)
    }

    private fun startSpawn() {
        // The delay is drawn from 240000..900000 and runs on the landscape context's ticker.
        val script = Delay(random.nextInt(delayRange).toLong())
        script.ticker = landscapeView.context.ticker
        startScript(script, checkListener)
    }

    private fun checkAndSpawn() {
        // Returning here schedules nothing further, so the spawn loop ends.
        if (isDisposed || !isStarted || BuildFlags.release) return
        // A tractor spawns only when the horse allows it; otherwise the timer is restarted.
        if(horse.isSpawnAllowed() ) {
            spawnRandomly()
        } else startSpawn()
    }

    private val checkListener = object : Script.Listener {
        override fun onFinish(s: Script) = checkSpawn()
    }

    private fun checkSpawn() {
        checkAndSpawn()
    }

    private val spawnListener = object : Script.Listener {
        override fun onFinish(s: Script) = onTractorFinished()
    }

    private fun onTractorFinished() {
        startSpawn()
    }

    override fun onStart() {
        startSpawn()
        super.onStart()
    }

    companion object {
        /**
         * IntRange is inclusive at both ends.
         */
        private val delayRange = IntRange(240000, 900000)
    }
}
