/*
 * Checks the tractor spawner at night under Robolectric. It waits, and starts its wait over while
 * the horse forbids a spawn. After that it sends the tractor along the road with a warning event,
 * a looped sound and lit lights. The test ends the delay scripts and the horse script by hand, so
 * each step's state can be read right after.
 */
package village.vehicle

import app.debug.MainFragment
import app.village.horse.ScriptHorseController
import color.ColorMath
import events.EventBus
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import script.DelayScript

@RunWith(RobolectricTestRunner::class)
class TractorTest {
    /**
     * Saved so that restoreZone can put back the default zone that the test replaces.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Test
    fun spawnerSendsTheTractorAlongTheRoadOnlyWhileTheHorseAllowsIt() {
        // The village opens at night: a zone where the local hour is 23.
        val offset = (23 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)).let { if (it > 14) it - 24 else it }
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (if (offset < 0) "-" else "+") + Math.abs(offset)))
        val village = checkNotNull((launch.startWithHome().currentFragment as MainFragment).getMainController().getLandscape())
        assertTrue(village.view.context.lighting.isNight)
        val life = village.lifePart
        val spawner = life.tractorActor.script as VehicleSpawner
        val horse = life.horseActor.script as ScriptHorseController
        val warnings = ArrayList<EventBus.Event>()
        village.view.eventBus.subscribe("beware_road", EventBus.Listener<EventBus.Event> { warnings.add(it) })

        // The spawner waits 240 to 900 s; while the horse is out the wait starts over, no tractor.
        val firstWait = spawner.script as DelayScript
        assertTrue(firstWait.delay in 240000L..900000L)
        assertFalse(horse.isSpawnAllowed())
        // Ending the wait by hand makes the spawner decide at once, without idling the looper.
        firstWait.finish()
        val secondWait = spawner.script as DelayScript
        assertNotSame(firstWait, secondWait)
        assertTrue(warnings.isEmpty())

        // Once the horse's visit is over, the next wait brings the tractor.
        checkNotNull(horse.script).finish()
        assertTrue(horse.isSpawnAllowed())
        secondWait.finish()
        val tractor = spawner.script as TractorActor
        val actor = life.tractorActor
        // The test treats direction 2 as entry from the left; the screen-edge check, the final x
        // and the sign of the trailer gap all depend on it.
        val fromLeft = actor.direction == 2
        assertTrue(if (fromLeft) actor.screenX < 0f else actor.screenX > village.view.stage.width)
        assertEquals(1, warnings.size)
        assertTrue(ShadowLog.getLogsForTag("sound").any { it.msg.startsWith("play village/village_tractor_loop.ogg") && it.msg.endsWith("loops=-1") })

        // It drives along the road (z 280 to 300) with its lights on, the trailer 130 behind.
        val startX = actor.worldX
        var lit = false
        var trailerGap = Float.NaN
        var ticks = 0
        // Steps of 25 ms, at most 6000 of them (150 s of looper time). isFinished is checked again
        // after each step, so the road and light checks skip the position left after the drive
        // ends.
        while (!tractor.isFinished && ticks++ < 6000) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS)
            if (tractor.isFinished) break
            assertTrue(actor.worldZ in 275f..305f)
            lit = lit || ColorMath.brightnessTransform(0.75f).contentEquals(actor.spineObject.getSlotColorTransform("Light_L"))
            // The trailer is another actor handle named "tractor" in the life container. The gap
            // is signed so that it is positive when the trailer follows behind in either
            // direction.
            val trailer = life.container.children.filterIsInstance<actors.ActorHandle>().firstOrNull { it !== actor && it.name == "tractor" }
            if (trailer != null) trailerGap = (actor.worldX - trailer.worldX) * (if (fromLeft) 1f else -1f)
        }
        assertTrue("x=${actor.worldX} sx=${actor.screenX} z=${actor.worldZ} ${tractor.stateClass.simpleName} ${tractor.trackNames.toList()}", tractor.isFinished)
        assertTrue(lit)
        assertTrue(if (fromLeft) actor.worldX > 1500f else actor.worldX < -1500f)
        assertTrue(trailerGap.isNaN() || Math.abs(trailerGap - 130f) < 1f)
        // The next wait follows.
        assertTrue(spawner.script is DelayScript)
        assertTrue(Math.abs(actor.worldX - startX) > 2800f)
    }
}
