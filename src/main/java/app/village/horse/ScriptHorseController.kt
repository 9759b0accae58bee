package app.village.horse

import actors.ActorHandle
import rs.lib.mp.gl.actor.ActorController
import runtime.Platform
import script.DelayScript
import script.Script
import kotlin.random.Random

/**
 * The horse's controller: runs one HorseActor visit at a time on the horse, with a wait between
 * visits. Grandpa's director locks it when it wants a ride; the next visit then pulls the cart
 * (the sleigh in winter) with grandpa on it, and the ride ends the lock. The tractor may come
 * only while no horse is out and no ride is asked for.
 */
class ScriptHorseController(private val spineActor: ActorHandle) : ActorController(spineActor) {
    private val random = Random(Platform.randomSeed())
    private var locked = false
    private var riding = false

    private val visitDone = Script.Listener {
        // Only a finished ride ends the lock; an ordinary visit leaves a pending ride request in
        // place.
        if (riding) locked = false
        riding = false
        scheduleVisit()
    }

    private val waitDone = Script.Listener { startVisit(pickStartType()) }

    fun isLocked(): Boolean = locked

    /** Locking asks for a ride; it starts at once unless a visit is running. */
    fun setLocked(value: Boolean) {
        locked = value
        // If a visit is running, the ride instead comes after it: visitDone schedules a wait, and
        // pickStartType then sees the lock.
        if (locked && isRunning && script !is HorseActor) startVisit(pickStartType())
    }

    fun unlock() = setLocked(false)

    fun isSpawnAllowed(): Boolean = !locked && script !is HorseActor

    /** Runs the given visit now. */
    fun add(visit: HorseActor) {
        startScript(visit, visitDone)
    }

    /** Rides (2 to 5) while locked, on the side drawn; else a run in from either edge or the pasture walk-in. */
    private fun pickStartType(): Int {
        // When unlocked, this never returns a ride type (2..5).
        if (!locked) return listOf(0, 1, 6).random(random)
        val winter = spineActor.landscapeView.context.season.name == "winter"
        // Winter gives 4 or 5; other seasons give 2 or 3.
        return (if (winter) 4 else 2) + random.nextInt(2)
    }

    private fun startVisit(startType: Int) {
        // This range must match the locked results of pickStartType, or finished rides would not
        // release the lock.
        riding = startType in 2..5
        spineActor.whenReady { add(HorseActor(spineActor, startType)) }
    }

    /** Waits 30 to 90 seconds before the next visit. */
    private fun scheduleVisit() {
        if (!isRunning) return
        // The upper bound is exclusive, so the wait is 30000 to 89999 ms.
        val wait = DelayScript(random.nextLong(30000L, 90000L))
        startScript(wait, waitDone)
    }

    /** The village opens on the horse already grazing (start type 7). */
    override fun onStart() {
        // pickStartType never returns 7; only this first visit uses it.
        startVisit(7)
        super.onStart()
    }
}
