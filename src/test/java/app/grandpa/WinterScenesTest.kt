/*
 * Checks grandpa's winter scenes on a winter noon: skating, the sled ride, building the snowman
 * and ice fishing. Each test starts a scene through a director entry point or runScript and runs
 * it to its end with playScene. It then inspects the track-0 clips and grandpa's position, and
 * also his skin or the props' own spine tracks.
 */
package app.grandpa

import actors.ActorHandle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Grandpa's winter scenes, on a winter date. */
@RunWith(RobolectricTestRunner::class)
class WinterScenesTest : SceneTestBase() {
    /**
     * A date whose season is winter for startOn.
     */
    private val winter = "2026-01-15"

    @Test
    fun skatesOnTheRinkInTheSportHatThenGoesHome() {
        startOn(winter).startIceSkating(0)
        val skins = HashSet<String>()
        // Records the skeleton skin at every poll showing a skates/ clip. The one-element set
        // below means he wore sport2 throughout the skating.
        val clips = playScene { s, _ -> if (s.trackNames[0].startsWith("skates/")) skins.add(s.spineObject.skeleton.skin) }
        val skates = clips.filter { it.startsWith("skates/") }
        assertEquals("skates/start", skates.first())
        assertEquals("skates/finish", skates.last())
        assertTrue(skates.any { it in listOf("skates/skating", "skates/skating2", "skates/toe_loop", "skates/lastochka") })
        assertEquals(setOf("sport2"), skins)
        assertTrue(played.getDuration() > 180f)
        assertTrue(clips.last().startsWith("home_in/"))
    }

    @Test
    fun jumpResumesSkatingOnTheRink() {
        val director = startOn(winter)
        // Runs the skating scene with its current animation set to jump beforehand, as if resumed
        // mid-scene. After one 100 ms step he stands 80 right of rink node 18.
        director.runScript(IceSkatingScene(director, grandpa, director.mood, 1).apply { setCurrentAnim("jump") })
        idle(100)
        val rink = village.mapController.node(18).position()
        assertEquals(rink.toArray()[0] + 80f, grandpa.worldX, 1f)
        val clips = playScene()
        // No home_out clip: resuming skips leaving the house.
        assertTrue(clips.none { it.startsWith("home_out") })
        assertEquals("skates/finish", clips.last { it.startsWith("skates/") })
        assertTrue(clips.last().startsWith("home_in/"))
    }

    @Test
    fun ridesTheSledWithThePigAcrossTheVillage() {
        startOn(winter).startSled(0)
        val startX = grandpa.worldX
        val sled = village.lifePart.sled
        val sledClips = HashSet<String>()
        // Reads the sled's own track 0, which may have nothing playing; the set gathers every sled
        // animation seen.
        val clips = playScene { _, _ -> sled.spineObject.state.getCurrent(0)?.animationName?.let { sledClips.add(it) } }
        // Grandpa's track 0 stays sled/walk for the whole ride, and he must end more than 1000
        // from his start in x.
        assertEquals(listOf("sled/walk"), clips.distinct())
        assertTrue(Math.abs(grandpa.worldX - startX) > 1000f)
        assertTrue(sled.isVisible)
        assertTrue(sledClips.containsAll(listOf("sled/idle", "sled/wave")))
    }

    @Test
    fun buildsASnowmanThatStaysBlinksAndTurnsItsHead() {
        val director = startOn(winter)
        val old = village.view.container.getChildByName("snowman_spn")
        director.startSnowmanOrFishing(0)
        // Calling with 0 leaves the same snowman_spn child in place; with 2 the snowman scene
        // below builds one.
        assertSame(old, village.view.container.getChildByName("snowman_spn"))
        director.startSnowmanOrFishing(2)
        val clips = playScene()
        assertTrue(clips.containsAll(listOf("snowman/part_1", "snowman/part_2", "snowman/part_3")))
        assertTrue(clips.last().startsWith("home_in/"))
        val snowman = village.view.container.getChildByName("snowman_spn") as ActorHandle
        // After the build, the child by that name is a new object and is the spine lifePart
        // exposes as snowmanSpine.
        assertNotSame(old, snowman)
        assertTrue(snowman.isVisible)
        assertSame(snowman.spineObject, village.lifePart.snowmanSpine)
        val heads = HashSet<String>()
        // Polls the snowman's own spine for 90 s, gathering track 2's head animations; track 1
        // must then be a blink.
        repeat(900) {
            idle(100)
            snowman.spineObject.state.getCurrent(2)?.animationName?.let { heads.add(it) }
        }
        assertEquals("eye/blink", snowman.spineObject.state.getCurrent(1)?.animationName)
        assertTrue(heads.toString(), heads.any { it in listOf("head/to_left", "head/to_right", "bucket") })
    }

    @Test
    fun fishesThroughTheIceThenGoesHome() {
        val director = startOn(winter)
        // Fishing is started by runScript with variant 0; either success or fail is accepted.
        director.runScript(WinterFishingScene(director, grandpa, 0))
        val clips = playScene()
        assertTrue(clips.containsAll(listOf("winter_fishing/drill_hole", "winter_fishing/finish")))
        assertTrue(clips.any { it == "winter_fishing/success" || it == "winter_fishing/fail" })
        assertTrue(played.getDuration() > 180f)
        assertTrue(clips.last().startsWith("home_in/"))
    }
}
