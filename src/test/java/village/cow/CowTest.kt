/*
 * Follows the cow actor under Robolectric. After one second of looper time, a wander controller
 * runs as the cow's script. One test lets the controller start the visit, and the other hands it a
 * visit that begins grazing. Both tests then sample the visit's track clip names every 100 ms.
 */
package village.cow

import app.debug.MainFragment
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CowTest {
    private val village = checkNotNull((launch.startWithHome().currentFragment as MainFragment).getMainController().getLandscape())
    private val cow = village.lifePart.cowActor

    private fun run(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun wander(): WanderController {
        run(1000)
        return cow.script as WanderController
    }

    @Test
    fun cowEntersFromTheLeftEdgeWandersAndLeavesAfterThreeMinutes() {
        val wander = wander()
        // Starts an idle visit with the argument 1; the next line takes the controller's current
        // script as that visit.
        wander.runIdleAt(1)
        val visit = wander.currentScript as CowActor
        run(100)
        assertTrue(cow.screenX < 0f)
        val clips = HashSet<String>()
        var t = 0L
        var inPasture = false
        // The loop stops when the visit finishes or after 600000 ms (ten minutes); the assertion
        // below then needs more than 180000 ms, three minutes, to have passed.
        while (!visit.isFinished && t < 600000) {
            run(100)
            t += 100
            clips.add(visit.trackNames[0])
            inPasture = inPasture || cow.worldX > 600f
        }
        assertTrue(visit.isFinished && t > 180000)
        assertTrue(inPasture && clips.any { it.startsWith("walk/") })
        assertTrue(village.view.graph.getNode(32).position.minus(geom.Vec2(cow.worldX, cow.worldZ)).length() < 100f)
    }

    @Test
    fun cowGrazesWithItsIdleClips() {
        val wander = wander()
        val visit = CowActor(cow, 0)
        visit.startAnimation = "far_graze"
        wander.runScript(visit)
        val clips = HashSet<String>()
        val grass = HashSet<String>()
        // Runs sixty seconds in 100 ms steps, collecting the clip names on tracks 0 and 2; the
        // visit must still be running afterwards.
        repeat(600) {
            run(100)
            clips.add(visit.trackNames[0])
            grass.add(visit.trackNames[2])
        }
        assertTrue(cow.isVisible && !visit.isFinished)
        assertTrue(clips.containsAll(listOf("pasture/default_1_step", "pasture/default_2_step")))
        assertTrue(grass.contains("pasture/default_head_pinching_grass"))
    }
}
