/*
 * Robolectric tests that launch the host app on its home screen, take the village landscape from
 * the main fragment's controller and drive grandma's scripts by idling the main looper in
 * simulated time. Properties initialise in declaration order, so the clock is pinned and the bowl
 * timestamp reset before the village launches. Each test first lets her milk-bowl controller
 * settle for a second, then plays one script on it. It then polls track-0 clips, event-bus flags,
 * ground distances to graph nodes and visibility until the script ends or a time cap passes.
 */
package app.grandma

import app.cat.actor.CatInteractionBehavior
import app.debug.MainFragment
import app.host.HostApplication
import events.EventBus
import geom.Vec2
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.gl.actor.ActorScript
import script.Script
import time.TimeUtil
import character.VillageLandscape
import script.DelayScript
import yo.lib.mp.model.landscape.LandscapeInfoCollection

@RunWith(RobolectricTestRunner::class)
class GrandmaTest {
    // A fixed summer noon, so the season, hour and night rules do not follow the wall clock.
    private val noon = HostApplication.instance.model.momentModel.moment.setLocalTime(TimeUtil.parseDate("2024-07-10") + TimeUtil.parseTime("12:00"))
    // The milk bowl's take-out time outlives a village (the collection is static): none stored, so her picker starts with the bowl in
    private val bowlTime = LandscapeInfoCollection.getOrNull(VillageLandscape.ID)?.resetTimestamp("milk_bowl_takeout_timestamp")
    /**
     * Runs only after the two properties above, so the village starts at the pinned time with no
     * stored bowl timestamp; the cast fails the test if the current fragment is not the main one,
     * and checkNotNull fails it if no landscape is loaded.
     */
    private val village = checkNotNull((launch.startWithHome().currentFragment as MainFragment).getMainController().getLandscape())
    private val life = village.lifePart
    private val grandma = life.grandmaActor
    /**
     * The landscape view's bus: tests dispatch events on it, subscribe to responses and query
     * flags such as grandma_bench.
     */
    private val bus = village.view.eventBus

    /**
     * Advances Robolectric's main-looper clock by ms and runs the tasks that fall due in that
     * span, so scripts and animations progress without real waiting.
     */
    private fun run(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun controller(): GrandmaMilkBowlController {
        // One simulated second lets her script be set up; the cast fails the test if it is not the
        // milk-bowl controller.
        run(1000)
        return grandma.script as GrandmaMilkBowlController
    }

    /** Runs until the script ends (or the time is up), calling step every 100 ms; the time taken. */
    private fun runUntilFinished(script: Script, maxMs: Long, step: () -> Unit = {}): Long {
        // Time moves in 100 ms steps, so the result is a multiple of 100 that may overshoot the
        // real end by up to one step. At the cap it returns maxMs with the script still running,
        // so callers check isFinished themselves; maxMs 60000 allows at most 600 steps.
        var t = 0L
        while (!script.isFinished && t < maxMs) {
            run(100)
            t += 100
            step()
        }
        return t
    }

    /**
     * Ground distance in the X–Z plane between grandma and the given graph node's position.
     */
    private fun distance(node: Int) = Vec2(grandma.worldX, grandma.worldZ).minus(village.view.graph.getNode(node).position).length()

    @Test
    fun pickerWaitsTenSecondsThenPicksAScriptHerRulesAllowInHerCostume() {
        val controller = controller()
        // At half past seven only milking the cow (from 6 h) and coffee (from 7 h) are allowed; the bowl may go out
        HostApplication.instance.model.momentModel.moment.setLocalTime(TimeUtil.parseDate("2024-07-10") + TimeUtil.parseTime("07:30"))
        val picks = HashSet<Class<*>>()
        repeat(3) { i ->
            // A debug build waits 10 s between her scripts (the first began with the village)
            val wait = controller.script as DelayScript
            // The range allows one millisecond of slack on the 10 s delay.
            assertTrue(wait.delay in 10000L..10001L)
            // The first wait began with the village, before the second spent in controller(), so 8
            // s stays inside it; later waits begin at finish() below, so 9.8 s stays just short of
            // their end.
            run(if (i == 0) 8000 else 9800)
            assertSame(wait, controller.script)
            // Once the wait is shown not to end early, step 100 ms at a time until the controller
            // swaps it for a picked script.
            while (controller.script === wait) run(100)
            val script = checkNotNull(controller.script)
            picks.add(script.javaClass)
            // Summer, the village facing south: her Russian costume
            assertEquals("russian", controller.variant)
            // Ending the pick makes the controller start its next wait, which the next round
            // checks.
            script.finish()
        }
        // Subtracting the allowed classes must leave nothing; the message lists everything picked.
        assertTrue("$picks", (picks - setOf(GrandmaMilkCow::class.java, GrandmaCoffee::class.java, MilkBowlServeScript::class.java)).isEmpty())
        assertEquals("russian", grandma.spineObject.skeleton.skin)
    }

    @Test
    fun grandmaWandersTheYardAndGoesHome() {
        val controller = controller()
        val wander = GrandmaWander(controller, grandma)
        // Played through the controller, so it becomes the controller's current script as a picked
        // one would.
        controller.playScript(wander)
        val clips = HashSet<String>()
        var nearest8 = Float.MAX_VALUE
        // Each step records the track-0 clip and the closest she has come to node 8.
        val t = runUntilFinished(wander, 200000) {
            clips.add(wander.trackNames[0])
            nearest8 = minOf(nearest8, distance(8))
        }
        assertTrue("$t $clips", wander.isFinished && t > 60000)
        assertTrue(clips.any { it.startsWith("home_out/") } && clips.contains("home_in/default"))
        assertTrue(nearest8 < 150f)
        // In by the door (her last move ended off it only while walks ran several times too fast)
        assertTrue("${distance(2)}", distance(2) < 30f && !grandma.isVisible)
    }

    @Test
    fun grandmaSitsOnTheBenchTurnsHerHeadAnswersTheCatAndRunsHomeInTheRain() {
        val controller = controller()
        controller.playBench(1) {}
        val bench = controller.script as GrandmaBench
        // Three seconds is enough for her to be seated, on the start or idle clip.
        run(3000)
        assertTrue(bench.trackNames[0] in listOf("bench/start", "bench/idle"))
        assertTrue(bus.hasFlag("grandma_bench"))
        // Her x offset from node 34 matches the seat offset the life part gives her, within one
        // unit.
        assertEquals(life.seatOffset(grandma), grandma.worldX - village.view.graph.getNode(34).position.x, 1f)
        // An appear event carrying the tractor should make her turn her head, on track 4, to one
        // side.
        bus.dispatch(EventBus.Event("appear", ActorScript(life.tractorActor)))
        run(1000)
        assertTrue(bench.trackNames[4].endsWith("head_left") || bench.trackNames[4].endsWith("head_right"))
        val answers = ArrayList<Int>()
        bus.subscribe("interaction_response", EventBus.Listener<EventBus.Event> { if (it.sender === bench) answers.add(it.value) })
        bus.dispatch(EventBus.Event("interaction_request", CatInteractionBehavior(life.catActor)))
        // Checked straight after dispatch: she answers the cat's request at once, with value 1.
        assertEquals(listOf(1), answers)
        bus.dispatch(EventBus.Event("rain", null))
        val clips = HashSet<String>()
        // Rain must send her off; recording every track-0 clip lets the run home show up.
        val t = runUntilFinished(bench, 120000) { clips.add(bench.trackNames[0]) }
        assertTrue(bench.isFinished && t < 120000)
        assertTrue(clips.contains("bench/end") && clips.any { it.startsWith("run/") })
        assertFalse(bus.hasFlag("grandma_bench"))
    }

    @Test
    fun grandmaOnHerBenchAnswersGrandpasArtistSoHePaintsHerAsTheMonaLisa() {
        // The dog stays home: a visit while she sits lies by her, and her petting it ends her pose.
        life.dogActor.script?.cancel()
        val controller = controller()
        controller.playBench(1) {}
        run(3000)
        val bench = controller.script as GrandmaBench
        val answers = ArrayList<Int>()
        bus.subscribe("interaction_response", EventBus.Listener<EventBus.Event> { if (it.sender === bench) answers.add(it.value) })
        val director = life.grandpaActor.script as app.grandpa.GrandpaDirector
        // Her answer must already be in the list when this call returns.
        director.startArtist(1)
        assertEquals(listOf(1), answers)
        // Answered, he keeps to the Mona Lisa: out by waypoint 9 to his easel 20 before waypoint 7 (the summer tree's lies by the road)
        val grandpa = life.grandpaActor
        val easel = village.view.graph.getNode(7).position.plus(Vec2(0f, -20f))
        var nearest = Float.MAX_VALUE
        val artist = director.currentScript as app.grandpa.GrandpaArtist
        val painted = ArrayList<String>()
        val posed = LinkedHashSet<String>()
        runUntilFinished(artist, 120000) {
            nearest = minOf(nearest, Vec2(grandpa.worldX, grandpa.worldZ).minus(easel).length())
            // Only changes of clip are recorded, so a clip held over many steps counts once.
            if (artist.trackNames[0] != painted.lastOrNull()) painted.add(artist.trackNames[0])
            // A linked set keeps her clips in the order first seen.
            posed.add(bench.trackNames[0])
        }
        assertTrue("$nearest", nearest < 60f)
        // There he paints her in the painting's steps, and she poses for him on her bench
        val steps = listOf("artist/monalisa/start") + (0..5).flatMap { listOf(app.grandpa.GrandpaArtist.idleAnimations[it], app.grandpa.GrandpaArtist.paintAnimations[it]) } +
            listOf(app.grandpa.GrandpaArtist.idleAnimations[6], "artist/monalisa/finish")
        // Other clips are ignored, but the painting steps must appear in exactly this order, each
        // once.
        assertEquals(painted.toString(), steps, painted.filter { it in steps })
        assertEquals(posed.toString(), listOf("monalisa/start", "monalisa/idle", "monalisa/reaction"), posed.filter { it.startsWith("monalisa/") })
        assertTrue(artist.isFinished && !grandpa.isVisible)
    }

    @Test
    fun grandmaWalksToTheBenchAndLeavesAfterThreeMinutes() {
        val controller = controller()
        controller.playBench(0) {}
        val bench = controller.script as GrandmaBench
        val t = runUntilFinished(bench, 300000)
        // Still within the 300 s cap, but after more than three minutes.
        assertTrue(bench.isFinished && t > 180000)
        assertFalse(bus.hasFlag("grandma_bench"))
        assertTrue(distance(2) < 30f && !grandma.isVisible)
    }

    @Test
    fun grandmaDrinksCoffeeWithTheCup() {
        val controller = controller()
        controller.playCoffee(0)
        val coffee = controller.script as GrandmaCoffee
        val clips = HashSet<String>()
        var cupInHand = false
        val t = runUntilFinished(coffee, 300000) {
            clips.add(coffee.trackNames[0])
            // Counts if a skeleton was in her object_l slot at any step.
            cupInHand = cupInHand || grandma.spineObject.getSkeletonInSlot("object_l") != null
            // Once she has reached her idle clip and while the scene runs, the coffee flag must
            // stay raised.
            if (!coffee.isFinished && clips.contains("coffee/idle")) assertTrue(bus.hasFlag("grandma_coffee"))
        }
        assertTrue(coffee.isFinished && t > 180000)
        assertTrue(clips.containsAll(listOf("coffee/start", "coffee/idle", "coffee/end")))
        assertTrue(cupInHand)
        assertFalse(bus.hasFlag("grandma_coffee"))
    }

    @Test
    fun grandmaMilksTheCowWhichComesAndIsReleased() {
        val controller = controller()
        val cow = life.cowActor
        controller.playMilkCow(0)
        val milk = controller.script as GrandmaMilkCow
        val bucket = HashSet<String>()
        var cowHeld = false
        var cowBeside = Float.MAX_VALUE
        val t = runUntilFinished(milk, 300000) {
            val cowScript = (cow.script as village.cow.WanderController).currentScript as? village.cow.CowActor
            // She holds the cow only when the cow stands while she is in her milking action; the
            // gap between them is sampled just then.
            if (cowScript?.stateClass == action.StandAction::class && milk.stateClass == GrandmaMilkCow.MilkAction::class) {
                cowHeld = true
                cowBeside = minOf(cowBeside, Vec2(cow.worldX, cow.worldZ).minus(Vec2(grandma.worldX, grandma.worldZ)).length())
            }
            (village.view.container.getChildByName("bucket") as? actors.ActorHandle)?.spineObject?.state?.getCurrent(0)?.animationName?.let { bucket.add(it) }
        }
        assertTrue(milk.isFinished && t < 300000)
        assertTrue(cowHeld && cowBeside < 100f)
        assertTrue(bucket.containsAll(listOf("empty", "filling", "full")))
        // Milking sounds are checked in the log under the sound tag.
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("sound").any { it.msg.contains("milking_") })
        val cowScript = (cow.script as village.cow.WanderController).currentScript as village.cow.CowActor
        // Released: after milking the cow's current action is no longer standing.
        assertTrue(cowScript.stateClass != action.StandAction::class)
    }

    @Test
    fun grandmaTakesTheMilkBowlOutAndIn() {
        val controller = controller()
        val bowl = life.effectsController
        val out = MilkBowlServeScript("take_out", controller, grandma)
        controller.playScript(out)
        runUntilFinished(out, 60000)
        // Out, full and not busy once the take-out script ends.
        assertTrue(out.isFinished && bowl.isMilkTakenOut && bowl.isFull && !bowl.isBusy)
        val back = MilkBowlServeScript("take_in", controller, grandma)
        controller.playScript(back)
        runUntilFinished(back, 60000)
        assertTrue(back.isFinished && !bowl.isMilkTakenOut && !bowl.isBusy)
    }
}
