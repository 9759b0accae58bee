package app.village.horse

import app.debug.MainFragment
import app.grandpa.GrandpaSingleAnimation
import app.grandpa.GrandpaDirector
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HorseTest {
    /**
     * Every field below comes from a full app start with a home chosen, so each test opens on the
     * village as a returning user sees it, with the horse grazing.
     */
    private val village = checkNotNull((launch.startWithHome().currentFragment as MainFragment).getMainController().getLandscape())
    private val horseActor = village.lifePart.horseActor
    private val controller = horseActor.script as ScriptHorseController

    /**
     * Advancing the Robolectric main looper is what drives the scene's timers and frames; nothing
     * moves between these calls.
     */
    private fun run(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** Grandpa's director locks the horse for a ride; it starts at once from an edge of the road, grandpa on the vehicle. */
    private fun startRide(): Pair<HorseActor, actors.ActorHandle> {
        // The current visit is finished before locking, so the locked controller picks a ride as
        // its next script; the cast relies on that script being a HorseActor.
        checkNotNull(controller.script).finish()
        controller.setLocked(true)
        val ride = controller.script as HorseActor
        // Half a second lets the ride spawn its vehicle and seat grandpa before the vehicle is
        // looked up.
        run(500)
        val vehicle = village.lifePart.container.children.filterIsInstance<actors.ActorHandle>()
            .first { it.spineObject.getSkeletonInSlot("Grandpa") != null }
        return ride to vehicle
    }

    /**
     * Stops on done or once maxMs is used up, in 250 ms steps; it never fails by itself, so the
     * asserts after it must check the outcome.
     */
    private fun runUntil(maxMs: Long, done: () -> Boolean) {
        var left = maxMs
        while (!done() && left > 0) {
            run(250)
            left -= 250
        }
    }

    @Test
    fun horseRunsInFromEitherEdgeAndSlowsToAWalk() {
        val width = village.view.stage.width
        // Type 0 comes in past the left edge facing direction 2; type 1 comes in past the right
        // edge facing direction 1.
        for (type in 0..1) {
            val visit = HorseActor(horseActor, type)
            controller.add(visit)
            run(100)
            val startX = horseActor.worldX
            assertTrue(if (type == 0) horseActor.screenX < 0f else horseActor.screenX > width)
            assertEquals(if (type == 0) 2 else 1, horseActor.direction)
            assertEquals("run/default", visit.trackNames[0])
            runUntil(40000) { visit.trackNames[0].startsWith("walk/") }
            assertTrue(horseActor.isVisible && !visit.isFinished)
            // It ran in along the road (z 280 to 300) to the second route point from its far side.
            assertTrue(horseActor.worldZ in 280f..302f)
            // The distances differ by side: more than 1000 world units from the left, more than
            // 500 from the right.
            assertTrue(if (type == 0) horseActor.worldX > startX + 1000f else horseActor.worldX < startX - 500f)
        }
    }

    @Test
    fun farWalkBringsTheHorseIntoThePasture() {
        val visit = HorseActor(horseActor, 6)
        visit.setStartVariant("far_walk")
        controller.add(visit)
        run(100)
        assertTrue(horseActor.screenX > village.view.stage.width)
        val start = horseActor.getWorldPositionXZ()
        // Waits for the walk to reach its stop command, at most 40 s.
        runUntil(40000) { visit.stateClass == action.StopMoveCommand::class }
        // It walked in toward pasture node 43 (1000, 600), deeper into the pasture, and stops there.
        assertTrue(horseActor.worldX > start.v[0] + 100f && horseActor.worldZ > start.v[1] + 50f)
        assertTrue(horseActor.isVisible && !visit.isFinished)
        // While this visit stands in the pasture, the controller refuses to spawn anything else.
        assertFalse(controller.isSpawnAllowed())
    }

    @Test
    fun grazingHorseIdlesWithTailAndHeadOverlays() {
        // The village opens on the horse grazing in place (start type 7).
        val visit = controller.script as HorseActor
        val x = horseActor.worldX
        val tails = HashSet<String>()
        val heads = HashSet<String>()
        // 120 samples 250 ms apart cover 30 s, so the tail and head overlays are seen several
        // times.
        repeat(120) {
            run(250)
            tails.add(visit.trackNames[1])
            heads.add(visit.trackNames[2])
        }
        assertTrue(tails.any { it.startsWith("idle/tail") })
        assertTrue("pasture/default_head_pinching_grass" in heads)
        assertTrue(visit.trackNames[0].startsWith("pasture/default_"))
        // Grazing in place may drift by no more than 1 world unit.
        assertEquals(x, horseActor.worldX, 1f)
    }

    @Test
    fun lockedHorsePullsGrandpaWhileHisDirectorPauses() {
        val director = village.lifePart.grandpaActor.script as GrandpaDirector
        val (ride, vehicle) = startRide()
        // The vehicle depends on the season: a sleigh in winter, a cart otherwise.
        val winter = village.view.context.season.name == "winter"
        assertEquals(if (winter) "sleigh" else "cart", vehicle.name)
        assertSame(village.lifePart.grandpaActor.spineObject, vehicle.spineObject.getSkeletonInSlot("Grandpa"))
        assertTrue(director.isPending())
        assertTrue(director.currentScript is GrandpaSingleAnimation)
        assertTrue(horseActor.screenX < 0f || horseActor.screenX > village.view.stage.width)
        val x = horseActor.worldX
        run(20000)
        // The vehicle follows the horse along the road; the director stays paused, the tractor kept off.
        assertEquals(horseActor.worldX, vehicle.worldX, 0.01f)
        assertTrue(Math.abs(horseActor.worldX - x) > 20f && horseActor.worldZ in 280f..302f)
        assertTrue(director.isPending() && controller.isLocked() && !controller.isSpawnAllowed())
        assertFalse(ride.isFinished)
    }

    @Test
    fun rideEndsWithGrandpaOffTheCartTheDirectorFreedAndTheHorseUnlocked() {
        val director = village.lifePart.grandpaActor.script as GrandpaDirector
        val (ride, vehicle) = startRide()
        // A ride may take up to 200 s of looper time.
        runUntil(200000) { ride.isFinished }
        // It drove along the road and ended off screen: grandpa is off the vehicle, the director
        // goes on (its timed wait picks his next scene) and the horse is free again (the tractor
        // may come).
        assertTrue(ride.isFinished)
        assertTrue(horseActor.screenX < 0f || horseActor.screenX > village.view.stage.width)
        assertNull(vehicle.spineObject.getSkeletonInSlot("Grandpa"))
        assertFalse(director.isPending())
        assertTrue(director.isTimedScriptActive())
        assertFalse(controller.isLocked())
        assertTrue(controller.isSpawnAllowed())
    }

    @Test
    fun grazingHorseLeavesAfterTwoMinutesIdle() {
        // The village opens on the horse grazing in place (start type 7); once two minutes have
        // passed, its next idle pick sends it running off the pasture. Grandpa's director is
        // stopped: its ride pick locks the horse at any hour, and a ride asked for keeps the
        // tractor off after the visit (the ride tests cover that).
        (village.lifePart.grandpaActor.script as GrandpaDirector).cancel()
        val visit = controller.script as HorseActor
        val clips = HashSet<String>()
        // 400 s is far more than the two idle minutes plus the run off screen.
        var left = 400000L
        while (!visit.isFinished && left > 0) {
            run(250)
            left -= 250
            clips.add(visit.trackNames[0])
        }
        // elapsedTime is in seconds, so 120 here means the two minutes.
        assertTrue(visit.isFinished && visit.elapsedTime > 120f)
        assertTrue(clips.any { it.startsWith("run/") })
        assertTrue(horseActor.screenX < 0f || horseActor.screenX > village.view.stage.width)
        assertTrue(controller.isSpawnAllowed())
    }
}
