/*
 * Robolectric tests of the door mini-scenes and the chicken feeding that grandpa's director picks,
 * started on a fixed date through the shared scene-test base. Scene clips come from playScene,
 * which calls a check at each step; the door tests also record the door actor's own clips.
 */
package app.grandpa

import actors.ActorHandle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Grandpa's mini-scenes at the house door, and feeding the chickens, as the director picks them. */
@RunWith(RobolectricTestRunner::class)
class DoorScenesTest : SceneTestBase() {
    /**
     * Looked up by name in the view's container on every read.
     */
    private val door get() = village.view.container.getChildByName("door") as ActorHandle

    private fun doorClips(): List<String> {
        val doorClips = ArrayList<String>()
        val clips = playScene { _, _ ->
            door.spineObject.state.getCurrent(0)?.animationName?.let { if (it != doorClips.lastOrNull()) doorClips.add(it) }
        }
        // Non-empty scene clips first, then each change of the door's clip.
        return clips.filter { it.isNotEmpty() } + doorClips
    }

    @Test
    fun shakesHisFistEarlyAndPeepsOutLater() {
        val director = startOn("2026-07-15")
        director.startDefaultScript()
        assertEquals(listOf("mini_scene/shake_ones_fist", "shake one's fist", "idle"), doorClips())
        // With mood raised, the same entry point peeps out instead of shaking the fist.
        director.mood.setLevel(0.5f)
        director.startDefaultScript()
        assertEquals(listOf("mini_scene/peep_out", "peep_out", "idle"), doorClips())
        assertEquals(false, grandpa.isVisible)
    }

    @Test
    fun feedsTheChickensAtWaypoint20() {
        val director = startOn("2026-07-15")
        director.mood.setLevel(0.5f)
        var tries = 0
        // At most a hundred tries until the director lands on a single-action scene.
        while (director.currentScript !is SingleActionScene && tries++ < 100) director.tryStartScript()
        val feeder = village.mapController.node(20).position()
        var chickensRun = false
        val clips = playScene { s, _ ->
            if (s.trackNames[0] == "feed_chicken") {
                // While feeding he stands within 100 units in x of waypoint 20.
                assertEquals(feeder.toArray()[0], grandpa.worldX, 100f)
                village.lifePart.chickenFlock.forEachChicken { chickensRun = chickensRun || it.animationBase == "run" }
            }
        }
        assertTrue(clips.contains("feed_chicken"))
        assertTrue(chickensRun)
        assertTrue(clips.last().startsWith("home_in/"))
    }
}
