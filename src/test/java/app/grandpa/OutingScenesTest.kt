/*
 * Drives grandpa's outdoor scenes from the director's entry points on a summer noon and checks
 * what each one played on track 0, where he stood and what it left behind. Each test starts the
 * village through startOn and calls one start method or runScript. playScene then steps the looper
 * 100 ms at a time until the scene finishes and hands each poll to the callback. The rain tests
 * use that callback to call rain() once, guarded by a flag, at a chosen clip, state or time. Most
 * scenes are expected to end on a home_in/ clip, back into the house.
 */
package app.grandpa

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Grandpa's outings from the house and back, started from the director's entry points. */
@RunWith(RobolectricTestRunner::class)
class OutingScenesTest : SceneTestBase() {
    /**
     * A date whose season is summer for startOn; every test here uses it except the autumn
     * workout.
     */
    private val summer = "2026-07-15"

    /**
     * The three chop clips, any of which counts as one stroke. playScene drops a clip equal to the
     * one before it, so a repeated stroke only counts again when another clip came between.
     */
    private val chops = setOf("woodcutter/choop_wood", "woodcutter/choop_wood_fail", "woodcutter/choop_wood_fail_2")

    /**
     * Every message logged under the sound tag; the swim test looks for the splash play line among
     * them.
     */
    private fun sounds() = ShadowLog.getLogsForTag("sound").map { it.msg }

    @Test
    fun sunbathesOnBackAndStomachThenGoesHome() {
        val director = startOn(summer)
        // Once rolled onto his stomach he stays down at 3 in 4 picks (Random.Default, no seed): one
        // run in some 70 rolls back at once each time, so he sunbathes again then.
        var clips: List<String>
        // Counts extra attempts. The loop plays the scene at most three times in all (runs goes 1,
        // 2, 3 and stops) and keeps only the last run's clips, so the asserts read the final
        // attempt.
        var runs = 0
        do {
            director.startSunbathe(0)
            clips = playScene()
        } while ("sunbathe/idle_stomach" !in clips && ++runs < 3)
        // first finds the earliest sunbathe clip and skips the walk out before it, so start must
        // lead the sunbathing part.
        assertEquals("sunbathe/start", clips.first { it.startsWith("sunbathe/") })
        assertTrue(clips.containsAll(listOf("sunbathe/rotation", "sunbathe/idle_stomach", "sunbathe/rotation2", "sunbathe/end")))
        // played is the scene of the final attempt, so this is that attempt's duration; the dry
        // sunbathing must pass 120.
        assertTrue(played.getDuration() > 120f)
        assertTrue(clips.last().startsWith("home_in/"))
    }

    @Test
    fun rainEndsTheSunbathing() {
        startOn(summer).startSunbathe(0)
        // Holds the duration at the first poll that shows sunbathe/end, with zero meaning not seen
        // yet. Ending between 1 and 119 means the rain cut short the sunbathing that runs past 120
        // when dry.
        var endAt = 0f
        var rained = false
        // Rain comes once, at the first sunbathe clip other than start, so it lands after he has
        // begun lying down and not during the walk out.
        val clips = playScene { s, _ ->
            if (!rained && s.trackNames[0].startsWith("sunbathe/") && s.trackNames[0] != "sunbathe/start") {
                rained = true
                rain()
            }
            if (s.trackNames[0] == "sunbathe/end" && endAt == 0f) endAt = s.getDuration()
        }
        assertTrue(rained && clips.contains("sunbathe/end"))
        assertTrue(endAt in 1f..119f)
    }

    @Test
    fun swimsAtThePondAndComesAshore() {
        startOn(summer).startSwimming(false)
        val clips = playScene()
        // Either way into the water is accepted.
        assertTrue(clips.any { it == "swimming/jump_water" || it == "swimming/testing_water2" })
        assertTrue(clips.containsAll(listOf("swimming/swim", "swimming/dive", "swimming/shake_after_water")))
        // The splash is checked in the sound log. startsWith allows whatever follows the file name
        // on the logged line.
        assertTrue(sounds().any { it.startsWith("play village/village_splash.ogg") })
        assertTrue(clips.last().startsWith("home_in/"))
    }

    @Test
    fun floatsInTheInflatableDuck() {
        // true selects the inflatable duck; here leaving and entering the house are duck/ clips
        // themselves, checked as the first and the last.
        startOn(summer).startSwimming(true)
        val clips = playScene()
        assertEquals("duck/home_out", clips.first())
        assertTrue(clips.containsAll(listOf("duck/jump_water", "duck/swimming", "duck/get_out_of_water")))
        assertEquals("duck/home_in", clips.last())
    }

    @Test
    fun rainWhileFloatingSendsHimSwimmingAshore() {
        startOn(summer).startSwimming(false)
        var rained = false
        // Rain is sent once, at the first poll whose state class has the simple name
        // IdleSwimState.
        val clips = playScene { s, _ ->
            if (!rained && s.stateClass.simpleName == "IdleSwimState") {
                rained = true
                rain()
            }
        }
        assertTrue(rained)
        assertTrue(clips.contains("swimming/shake_after_water"))
        assertTrue(clips.last().startsWith("home_in/"))
    }

    @Test
    fun testbedWalksFromNode29ToNode23() {
        val director = startOn(summer)
        director.startTestbed(0)
        val start = village.mapController.node(29).position()
        // Before any looper step he already stands 20 right of node 29 in x, within 1.
        assertEquals(start.toArray()[0] + 20f, grandpa.worldX, 1f)
        idle(60_000)
        val end = village.mapController.node(23).position()
        // After a minute of looper time he should stand 100 right of node 23 in x, within 10, and
        // level with it in z (toArray()[1] against worldZ).
        assertEquals(end.toArray()[0] + 100f, grandpa.worldX, 10f)
        assertEquals(end.toArray()[1], grandpa.worldZ, 10f)
        // The rule id is still the testbed's, so within that minute no other scene took over.
        assertEquals("grandpa_testbed", scene.getRuleId())
    }

    @Test
    fun walksRoundTheHouseByItsWaypoints() {
        startOn(summer).startWalkAroundHouse(0)
        // Waypoint nodes in the order he must pass them. The loop only looks for the next
        // unreached one, so a node reached out of turn is not recorded and the equality below
        // fails.
        val order = listOf(9, 12, 14, 15, 10, 11, 13, 20, 3, 2)
        val reached = ArrayList<Int>()
        var t = 0
        // Polls every 100 ms for at most 300 s; a node counts once he is within 30 of it on both x
        // and z.
        while (reached.size < order.size && t < 300_000) {
            idle(100)
            t += 100
            val next = order[reached.size]
            val p = village.mapController.node(next).position()
            if (Math.abs(grandpa.worldX - p.toArray()[0]) < 30f && Math.abs(grandpa.worldZ - p.toArray()[1]) < 30f) reached.add(next)
        }
        assertEquals(order, reached)
        // After the last waypoint the walk must still be running.
        assertFalse(scene.isFinished)
    }

    @Test
    fun shamanDancesWithTheDrum() {
        startOn(summer).startShaman(0)
        val clips = playScene()
        assertTrue(clips.containsAll(listOf("schaman/start", "schaman/idle", "schaman/dance", "schaman/finish")))
        // The prop is looked up by the name buben among the landscape container's children.
        assertTrue(village.view.container.getChildByName("buben") != null)
        assertTrue(clips.last().startsWith("home_in/"))
    }

    @Test
    fun rainStopsTheShamanDanceWithAJoyJump() {
        val director = startOn(summer)
        director.startShaman(0)
        // Mood level before the scene; rain during the dance must raise it by at least 0.5.
        val level = director.mood.getLevel()
        var rained = false
        val clips = playScene { s, _ ->
            if (!rained && s.trackNames[0] == "schaman/dance") {
                rained = true
                rain()
            }
        }
        // indexOf gives -1 for an absent clip, so this fails if the joy jump never played or came
        // before the dance.
        assertTrue(clips.indexOf("joy/joy_jump") > clips.indexOf("schaman/dance"))
        assertTrue(director.mood.getLevel() >= level + 0.5f)
    }

    @Test
    fun wandersWithMiniScenesThenGoesHome() {
        startOn(summer).startWander(0)
        val clips = playScene()
        // Counted after consecutive duplicates are dropped; the dry run must also pass 90, which
        // the rainy run must stay under.
        assertTrue(clips.count { it.startsWith("mini_scene/") } >= 2)
        assertTrue(played.getDuration() > 90f)
        assertTrue(clips.last().startsWith("home_in/"))
    }

    @Test
    fun rainSendsTheWandererHomeUnderTheUmbrella() {
        startOn(summer).startWander(0)
        var rained = false
        val clips = playScene { s, t ->
            if (!rained && t > 15_000) {
                rained = true
                rain()
            }
        }
        assertTrue(clips.containsAll(listOf("umbrella/start_left", "umbrella/end_left")))
        assertTrue(played.getDuration() < 90f)
    }

    @Test
    fun fetchesWaterAtTheWell() {
        startOn(summer).startWell(0)
        var atWell = false
        // Node 33's x is where he must take water. Each poll showing well/take_water reassigns
        // atWell (within 5), so the last such poll decides.
        val well = village.mapController.node(33).position()
        val clips = playScene { s, _ -> if (s.trackNames[0] == "well/take_water") atWell = Math.abs(grandpa.worldX - well.toArray()[0]) < 5f }
        assertTrue(atWell)
        assertEquals("well/home_out", clips.first())
        assertTrue(clips.contains("well/take_water"))
        assertEquals("well/home_in_45", clips.last())
    }

    @Test
    fun chopsWoodAndCarriesTheFirewoodHome() {
        val director = startOn(summer)
        director.mood.setLevel(0.5f)
        director.startWoodcutter(0)
        val clips = playScene()
        assertTrue(clips.containsAll(listOf("woodcutter/choop_wood_start", "woodcutter/choop_wood_collect")))
        // At least two strokes, counted by membership in chops.
        assertTrue(clips.count { it in chops } >= 2)
        assertTrue(clips.last().startsWith("home_in/"))
    }

    @Test
    fun rainDropsTheRemainingChops() {
        val director = startOn(summer)
        director.mood.setLevel(0.5f)
        director.startWoodcutter(0)
        var rained = false
        val clips = playScene { s, _ ->
            if (!rained && s.trackNames[0] in chops) {
                rained = true
                rain()
            }
        }
        // Rain at the first stroke leaves exactly one chop entry, so the remaining strokes were
        // dropped.
        assertEquals(1, clips.count { it in chops })
        assertTrue(clips.last().startsWith("home_in/"))
    }

    @Test
    fun worksOutInEachVariant() {
        val director = startOn(summer)
        // One pattern per variant, matched against the whole clip name with .* appended. For
        // example, fitness/press matches variant 1, and fitness/lotos_ followed by anything
        // matches variant 2.
        val expected = listOf("fitness/workout_", "fitness/(press|workout_plank|slopes|wheel|sit_up|moon_walk|headstand)", "fitness/lotos_")
        for (variant in 0..2) {
            // The three variants run one after another on the same director, each starting only
            // after the one before has gone home.
            director.runScript(GrandpaWorkoutScene(director, grandpa, variant, director.mood))
            val clips = playScene()
            assertTrue("variant $variant: $clips", clips.any { Regex(expected[variant] + ".*").matches(it) })
            assertTrue(clips.last().startsWith("home_in/"))
            // Fresh from the house (mood level low), he stretches before he walks out.
            if (variant == 0) assertTrue(clips.toString(), "stretch" in clips)
        }
    }

    @Test
    fun autumnWorkoutDoesTheWheelAndSlopesAndStays() {
        // Builds the workout directly with variant 1 and a fifth argument of 1, on an autumn date,
        // and sets its season to autumn by hand.
        val director = startOn("2026-10-15")
        director.runScript(GrandpaWorkoutScene(director, grandpa, 1, director.mood, 1).apply { season = "autumn" })
        val clips = ArrayList<String>()
        // Polls 600 times 100 ms instead of calling playScene, since this scene is expected not to
        // finish; it records changes of track 0 itself.
        repeat(600) {
            idle(100)
            if (scene.trackNames[0] != clips.lastOrNull()) clips.add(scene.trackNames[0])
        }
        // indexOf gives -1 for an absent clip, so a missing slopes fails here.
        assertTrue(clips.toString(), clips.indexOf("fitness/slopes") > clips.indexOf("fitness/wheel/wheel_start"))
        // No home_in/ in the whole minute: he stays out.
        assertTrue(clips.none { it.startsWith("home_in/") })
    }
}
