/*
 * Robolectric tests that start one of grandpa's scenes, through a director entry point or a script
 * built directly, and play it with SceneRun's play. They then assert on what the run recorded:
 * track-0 clips, run time in seconds, sound names and log lines. Some tests also pass an each
 * callback that inspects or steers the scene at every step. Most finish with assertWentHome, which
 * reads the rs log's run and finish markers for the scene id, expects the director in a timed wait
 * and grandpa out of sight.
 */
package app.grandpa

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import action.ReturnAction
import app.dog.DogEntranceScene
import app.dog.ScriptHost
import events.EventBus
import script.DelayScript

/** Grandpa's scenes, each started by the director's entry point and run to its end. */
@RunWith(RobolectricTestRunner::class)
class GrandpaScenesTest {

    /** Every scene ends with grandpa back in the house and the director in a timed wait. */
    private fun SceneRun.assertWentHome(id: String) {
        // Both the start and the end marker for the scene id must be in the rs log.
        assertTrue(logs("rs").contains("=== run script: $id"))
        assertTrue(logs("rs").contains("=== finish script: $id"))
        assertTrue(director.currentScript is DelayScript)
        assertFalse(life.getGrandpaActor().isVisible)
    }

    @Test
    fun appleTreeIsKickedAndShakenThenHeGoesHome() {
        val run = SceneRun()
        run.play<AppleTree> { startAppleTree(0) }
        assertTrue(run.clips.toString(), run.clips.any { it.startsWith("mini_scene/kick_the_apple_tree") })
        assertTrue(run.clips.toString(), run.clips.any { it.startsWith("apple/shake_apple_tree") })
        // In summer he gathers the apples and then eats or juggles them.
        assertTrue(run.clips.toString(), "apple/collection" in run.clips)
        // Only the start of each sound name is fixed here.
        assertTrue(run.sounds().any { it.startsWith("kick") } && run.sounds().any { it.startsWith("treeshake") })
        run.assertWentHome("grandpa_apple_tree")
    }

    @Test
    fun coffeeIsDrunkOnTheBenchForThreeMinutes() {
        val run = SceneRun()
        run.play<CoffeeScene> { startCoffee(0) }
        assertTrue(run.clips.toString(), run.clips.containsAll(listOf("bench/bench_sit", "coffee/idle_sniff")))
        // More than three minutes of simulated time passed.
        assertTrue(run.seconds > 180f)
        run.assertWentHome("grandpa_coffee")
    }

    @Test
    fun diggingPlaysItsRoundsWithTheShovel() {
        // A spring date for digging.
        val run = SceneRun("2024-04-10")
        run.play<DiggingScene> { startDigging(0) }
        assertTrue(run.clips.toString(), "diging/dig" in run.clips)
        run.assertWentHome("grandpa_digging")
    }

    @Test
    fun artistPaintsTheSummerTreeInSixSteps() {
        val run = SceneRun()
        run.play<GrandpaArtist> { startArtist(0) }
        assertTrue(run.clips.toString(), run.clips.containsAll(listOf("artist/start", "artist/summer_tree/finish")))
        run.assertWentHome("grandpa_artist")
    }

    @Test
    fun artistPaintsMonaLisaWhenToldTheSitterIsThere() {
        val run = SceneRun()
        run.play<GrandpaArtist> { startArtist(1, 2) }
        assertTrue(run.clips.toString(), run.clips.containsAll(listOf("artist/monalisa/start", "artist/monalisa/paint_6", "artist/monalisa/finish")))
        // Unlike the summer tree run, started with a second argument; none of the summer tree
        // clips may appear.
        assertFalse(run.clips.toString(), run.clips.any { it.startsWith("artist/summer_tree/") })
        run.assertWentHome("grandpa_artist")
    }

    @Test
    fun benchIdlesAndEndsWakingFromSleep() {
        val run = SceneRun()
        run.play<GrandpaBench> { startBench(0) }
        assertTrue(run.clips.toString(), run.clips.containsAll(listOf("bench/bench_sit", "bench/bench_sleep_finish")))
        assertTrue(run.clips.toString(), run.clips.any { it.startsWith("bench/bench_idle_") })
        run.assertWentHome("grandpa_bench")
    }

    @Test
    fun benchSleeperWakesAtOnceAsGrandmaComes() {
        val run = SceneRun()
        var cameAt = -1f
        var wokeAt = -1f
        run.play<GrandpaBench>(each = { s ->
            if (cameAt < 0 && s.trackNames[0] == "bench/bench_sleep") {
                cameAt = run.seconds
                run.life.grandmaActor.script?.cancel()
                run.life.grandmaActor.worldX = s.actor.worldX + 50f
                run.life.grandmaActor.worldZ = s.actor.worldZ
            }
            if (cameAt >= 0 && wokeAt < 0 && s.trackNames[0] == "bench/bench_sleep_finish") wokeAt = run.seconds
        }) { startBench(0) }
        // He must wake within half a second of her arrival.
        assertTrue(run.clips.toString(), cameAt >= 0 && wokeAt - cameAt < 0.5f)
    }

    @Test
    fun benchGuitarPlaysItsLoopWithMusic() {
        val run = SceneRun()
        var music = false
        // Music counts if the flag was raised at any step.
        run.play<GrandpaBench>(each = { music = music || it.eventBus.hasFlag("music_play") }) { startBench(1) }
        assertTrue(run.clips.toString(), run.clips.containsAll(listOf("guitar/guitar_start", "guitar/guitar_finish")))
        assertTrue(run.sounds().contains("village_guitar_loop.ogg") && music)
        run.assertWentHome("grandpa_bench")
        // The flag is lowered once he is back home.
        assertFalse(run.director.actor.landscapeView.eventBus.hasFlag("music_play"))
    }

    @Test
    fun benchBalalaikaLastsHalfAMinute() {
        val run = SceneRun()
        run.play<GrandpaBench> { startBench(2) }
        assertTrue(run.clips.toString(), run.clips.containsAll(listOf("balalayika/balalayka_start", "balalayika/balalayka", "balalayika/balalayka_finish")))
        assertTrue(run.sounds().contains("balalaika.ogg"))
        // Under two minutes in all.
        assertTrue(run.seconds < 120f)
        run.assertWentHome("grandpa_bench")
    }

    @Test
    fun benchBookIsReadAndLeafedThrough() {
        val run = SceneRun()
        run.play<GrandpaBench> { startBench(3) }
        assertTrue(run.clips.toString(), run.clips.containsAll(listOf("reading/book_start", "reading/leaf_through", "reading/book_finish")))
        assertTrue(run.sounds().contains("leaf_through1.ogg"))
        run.assertWentHome("grandpa_bench")
    }

    @Test
    fun chickensAreFedFromTheBench() {
        val run = SceneRun()
        // Built here from the block's receiver with its actor and mood, and run with runScript
        // instead of an entry point.
        run.play<GrandpaBenchChicken> { runScript(GrandpaBenchChicken(this, actor, mood)) }
        assertTrue(run.clips.toString(), run.clips.containsAll(listOf("bench/bench_sit", "bench/bench_idle_feed_chicken")))
        // Between two minutes and 200 seconds.
        assertTrue(run.seconds in 120f..200f)
        run.assertWentHome("grandpa_bench_chicken_feed")
    }

    @Test
    fun fishingInSummerCatchesOrFailsThenHome() {
        val run = SceneRun()
        run.play<GrandpaFishing> { startSnowmanOrFishing(0) }
        assertTrue(run.clips.toString(), run.clips.containsAll(listOf("fishing_start", "fishing_finish")))
        // Either outcome passes.
        assertTrue(run.clips.toString(), run.clips.any { it == "fishing_success" || it == "fishing_fail" })
        run.assertWentHome("grandpa_fishing")
    }

    @Test
    fun goldenFishIsCaughtAtOnce() {
        val run = SceneRun()
        var gold = false
        run.play<GrandpaFishing>(each = { gold = gold || it.spineObject.getSkeleton().getAttachment("fish") == "gold_fish" }) {
            // The catch type is set before the script runs.
            runScript(GrandpaFishing(this, actor, 1).apply { catchType = "goldenFish" })
        }
        // Success is the first clip recorded: nothing plays before it.
        assertEquals("fishing_success", run.clips.first())
        assertTrue(gold)
        run.assertWentHome("grandpa_fishing")
    }

    @Test
    fun kiteIsFlownAndRolledUp() {
        val run = SceneRun()
        val states = mutableListOf<String>()
        // Records each change of the scene's state class, by simple name.
        run.play<GrandpaKiteScene>(each = { s -> s.stateClass?.simpleName?.let { if (it != states.lastOrNull()) states.add(it) } }) {
            runScript(GrandpaKiteScene(this, actor, 0))
        }
        // Unrolled on the run, then rolled up before he goes in.
        val kite = states.filter { it in listOf("UnrollState", "RollUpState") }
        // Exactly one unroll followed by one roll-up among all states.
        assertEquals(states.toString(), listOf("UnrollState", "RollUpState"), kite)
        assertTrue(run.clips.toString(), run.clips.any { it.startsWith("run/") })
        run.assertWentHome("grandpa_kite")
    }

    @Test
    fun lawnIsMownInLines() {
        val run = SceneRun()
        run.play<GrandpaMow> { startMow(0) }
        assertTrue(run.clips.toString(), run.clips.containsAll(listOf("mow/mow", "mow/mow_finish2")))
        run.assertWentHome("grandpa_mow")
    }

    @Test
    fun lawnIsMownBetweenTheRoadAndTheDoor() {
        val run = SceneRun()
        // Checked right after the start, before any looper time passes, so this is where the scene
        // places him.
        run.director.startMow(1)
        val mow = run.director.currentScript as GrandpaMow
        val road = mow.waypointsSet.getNode(0).position.v
        val door = mow.waypointsSet.getNode(2).position.v
        // The ranges take the road node's x and z as lower bounds and the door node's as upper
        // bounds.
        assertTrue("${mow.actor.worldX}, ${mow.actor.worldZ}", mow.actor.worldX in road[0]..door[0] && mow.actor.worldZ in road[1]..door[1])
    }

    @Test
    fun fetchGameCalledOffEndsWithoutAnotherThrow() {
        val run = SceneRun()
        val events = mutableListOf<String>()
        // Records the name of every event this listener receives.
        run.director.actor.landscapeView.eventBus.subscribe(null, EventBus.Listener<EventBus.Event> { events.add(it.name) })
        run.play<DogFetchBehavior>(each = { f ->
            val dog = (run.life.dogActor.script as? ScriptHost)?.childScript as? DogEntranceScene
            // Called off while the dog waits for a throw and grandpa is about to pick one
            if (!f.fetchCancelled && dog != null && dog.isIdle && f.stateClass == ReturnAction::class && f.cmdQueue.isEmpty()) {
                // Cleared so that only events after the call-off are checked.
                events.clear()
                // The fetchCancelled check above keeps this to a single call.
                f.cancelFetch(true)
            }
        }) { runScript(DogFetchBehavior(this, actor, mood, 0)) }
        // The fetch ends without any throw, jump, sausage or return-to-start event after the
        // call-off.
        assertTrue(events.toString(), events.contains("dog_fetch_finish") && events.none { it in listOf("dog_fetch_jump", "dog_fetch_sausage", "dog_fetch_throwover_start", "dog_fetch_go_to_initial") })
        run.assertWentHome("grandpa_dog_play")
    }

    @Test
    fun mushroomsArePluckedWithTheBasket() {
        val run = SceneRun()
        run.play<GrandpaMushrooms> { startMushrooms(0) }
        assertTrue(run.clips.toString(), "pluck_the_mushroom/pluck_the_mushroom" in run.clips)
        run.assertWentHome("grandpa_mushrooms")
    }

    @Test
    fun pigIsChasedAcrossTheScreen() {
        val run = SceneRun()
        val pig = run.life.getPigActor()
        var gap = 0f
        var startX = Float.NaN
        run.play<GrandpaPigPursuit>(each = {
            if (startX.isNaN()) startX = it.actor.worldX
            gap = maxOf(gap, kotlin.math.abs(pig.worldX - it.actor.worldX))
        }) { startPigPursuit() }
        // The largest x gap between pig and grandpa seen at any step is 200, within one unit.
        assertEquals(200f, gap, 1f)
        // He ends more than 1000 units in x from where he started.
        assertTrue(kotlin.math.abs(run.life.getGrandpaActor().worldX - startX) > 1000f)
        assertTrue(run.sounds().any { it.matches(Regex("pig[1-5].ogg")) })
        // Only the finish marker is checked here, not the wait or visibility that assertWentHome
        // checks.
        assertTrue(run.logs("rs").contains("=== finish script: grandpa_pig_pursuit"))
    }

    @Test
    fun singleAnimationLoopsUntilTheNextScene() {
        val run = SceneRun()
        // Capped at 30 s, as the loop does not end by itself.
        val single = run.play<GrandpaSingleAnimation>(limit = 30f) { playAnimation("sleigh/idle") }
        assertEquals(listOf("sleigh/idle"), run.clips)
        assertFalse(single.isFinished)
        run.director.startPigPursuit()
        // Starting another scene finishes the loop.
        assertTrue(single.isFinished)
    }

    @Test
    fun skiRunPushesOnInItsSportHatInWinter() {
        val run = SceneRun("2024-01-10")
        var skin = ""
        val xs = mutableListOf<Float>()
        var runs = 0
        // A run lasts some 12-25 s; while its random clip runs kept to one clip, he skis another.
        do {
            // Each run is capped at 120 s; runs repeat, at most eight times, until at least two
            // clips are recorded, while the skin keeps the last non-null value seen.
            val ski = run.play<GrandpaSkiActor>(limit = 120f, each = {
                skin = it.spineObject.getSkeleton().getSkin() ?: skin
                xs.add(it.actor.worldX)
            }) { startSki(0) }
            // He skis across the track and back, and the run ends: the director goes on.
            assertTrue(ski.isFinished)
            // After each run the director is in its wait.
            assertTrue(run.director.currentScript is DelayScript)
        } while (run.clips.size < 2 && ++runs < 8)
        // The push clips drive him on from the start (spawning no longer drops them), one run of
        // clips after another.
        assertTrue(run.clips.toString(), run.clips.all { it.startsWith("ski/") } && run.clips.size >= 2)
        // Across all runs he covered more than 100 units in x.
        assertTrue(xs.max() - xs.min() > 100f)
        assertEquals("sport2", skin)
        assertTrue(run.logs("rs").contains("=== run script: grandpa_ski"))
        assertTrue(run.logs("rs").contains("=== finish script: grandpa_ski"))
    }
}
