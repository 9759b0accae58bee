package app.cat.actor

import action.ReturnAction
import action.RunScriptAction
import app.debug.MainFragment
import app.grandma.GrandmaMilkBowlController
import app.grandpa.GrandpaDirector
import app.host.HostApplication
import app.village.horse.ScriptHorseController
import character.FlagActor
import character.LandscapeScene
import character.Level
import character.VillageLandscape
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import script.DelayScript
import time.TimeUtil
import village.vehicle.VehicleSpawner
import yo.lib.mp.model.landscape.LandscapeInfoCollection

@RunWith(RobolectricTestRunner::class)
class CatTest {
    // A fixed summer noon, so grandpa's and grandma's hour and season rules do not follow the wall clock.
    private val noon = HostApplication.instance.model.momentModel.moment.setLocalTime(TimeUtil.parseDate("2024-07-10") + TimeUtil.parseTime("12:00"))
    // The milk bowl's take-out time outlives a village (the collection is static): none stored, so grandma's picker keeps the bowl in
    private val bowlTime = LandscapeInfoCollection.getOrNull(VillageLandscape.ID)?.resetTimestamp("milk_bowl_takeout_timestamp")
    /**
     * Property order matters: noon and bowlTime are set before the village starts.
     */
    private val village = checkNotNull((launch.startWithHome().currentFragment as MainFragment).getMainController().getLandscape())
    private val life = village.lifePart
    private val cat = life.catActor
    private val scene = LandscapeScene.of(village.view)

    /**
     * Advances the Robolectric main looper by ms, running whatever falls due.
     */
    private fun run(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** The cat's life loop as the village runs it, once the actors have loaded. */
    private fun scheduler(): CatScheduler {
        run(1000)
        return cat.script as CatScheduler
    }

    /** Grandma's picker stopped: she takes the milk bowl out and in and sits on the bench, which changes the cat's routes. */
    private fun stopGrandma() {
        life.grandmaActor.script?.cancel()
    }

    @Test
    fun schedulerSendsTheCatOnWalksWithIdles() {
        val scheduler = scheduler()
        stopGrandma()
        val levels = HashSet<Level>()
        val clips = HashSet<String>()
        // 600 s: each stop on the road draws no idle 6 times in 13, and its road laps take 35 to 50 s
        for (i in 0 until 6000) {
            run(100)
            // Ticks with no walk playing are skipped.
            val walk = scheduler.script as? CatWalkScript ?: continue
            levels.add(walk.getLocation())
            // Only the clip on the first track is recorded.
            clips.add(walk.trackNames[0])
        }
        // Every walk must report a real level, never UNDEF.
        assertTrue(levels.isNotEmpty() && Level.UNDEF !in levels)
        assertTrue(clips.contains("walk/0"))
        // Idles or transitions must show up as well, not just plain walking.
        assertTrue(clips.any { it.startsWith("idle/") || it.startsWith("walk/transition/") })
    }

    @Test
    fun catStepsOffTheRoadForTheTractorAndDropsItsTreeJumpsWhenGrandpaShakesTheTree() {
        val scheduler = scheduler()
        stopGrandma()
        // A fresh walk is played so that the test controls its command queue.
        val walk = CatWalkScript(cat, 1)
        scheduler.playScript(walk)
        run(3000)
        val road = scene.getRoute(scene.getRoadId())
        // Gap between the cat's worldZ and the y of the nearest road point.
        fun offRoad() = abs(cat.worldZ - road.findNearest(walk.worldPosition).y)
        // The cat starts on the road, within 5 of it.
        assertTrue(offRoad() < 5f)
        // The tractor comes once the horse is away and the spawner's wait ends: it warns the road
        (life.horseActor.script as ScriptHorseController).script?.finish()
        ((life.tractorActor.script as VehicleSpawner).script as DelayScript).finish()
        var off = 0f
        // Three seconds in 100 ms steps, keeping the largest gap.
        for (i in 0 until 30) {
            run(100)
            off = maxOf(off, offRoad())
        }
        // Stepping aside must take the cat more than 10 off the road.
        assertTrue("$off", off > 10f)

        // Tree jumps in the queue are dropped when grandpa shakes the apple tree
        repeat(3) { walk.addCommand(walk.ActionRunner(1)) }
        (life.grandpaActor.script as GrandpaDirector).startAppleTree(0)
        // All of them must be gone right after startAppleTree, with no time run.
        assertFalse(walk.cmds.any { it is CatActorBase.ActionRunner && it.getActionIndex() == 1 })
        // The queue must still end with its ReturnAction.
        assertTrue(walk.cmds.last() is ReturnAction)
    }

    @Test
    fun runsBetweenTwoFlags() {
        val scheduler = scheduler()
        scheduler.playScript(FlagsLauncherBehavior(cat))
        run(1000)
        // Sorted by x, so [0] is the left flag.
        val flags = village.view.container.children.filterIsInstance<FlagActor>().sortedBy { it.worldX }
        assertEquals(2, flags.size)
        // 500 apart; each pass to the right sets the right one 0 to 40 further
        assertTrue(flags[1].worldX - flags[0].worldX in 500f..540f)
        assertTrue(cat.isBusy)
        var right = Float.NEGATIVE_INFINITY
        var backLeft = Float.POSITIVE_INFINITY
        val walk = (scheduler.script as FlagsLauncherBehavior).currentScript as WalkingFlagsBehavior
        val modes = HashSet<String>()
        // At most 120 s; stops once the cat has reached the right flag and come back near the left
        // one.
        for (i in 0 until 1200) {
            run(100)
            modes.add(walk.animationBase)
            if (cat.worldX > right) right = cat.worldX
            // The way back is tracked only after the cat gets within 20 of the right flag.
            if (right > flags[1].worldX - 20f) backLeft = minOf(backLeft, cat.worldX)
            if (backLeft < flags[0].worldX + 80f) break
        }
        assertTrue(right > flags[1].worldX - 20f)
        assertTrue(backLeft < flags[0].worldX + 80f)
        // Both walking and running must be seen on the way.
        assertTrue(modes.containsAll(listOf("walk", "run")))
    }

    @Test
    fun catJoinsGrandmaOnHerBenchAsksToBePettedAndIsPetted() {
        val scheduler = scheduler()
        (life.grandmaActor.script as GrandmaMilkBowlController).playBench(1) {}
        run(3000)
        // The flag must be up before the cat's route is rebuilt.
        assertTrue(village.view.eventBus.hasFlag("grandma_bench"))
        // Rebuilt after the flag so the new route can take in the bench.
        scheduler.buildRoute()
        val walk = scheduler.script as CatWalkScript
        var atBench = Float.MAX_VALUE
        var petted = false
        var joined = false
        val clips = HashSet<String>()
        var t = 0
        // Ends once the cat has joined the scene and left its RunScriptAction, or after 120 s.
        while (t++ < 1200 && !(joined && walk.stateClass != RunScriptAction::class)) {
            run(100)
            if (walk.stateClass == RunScriptAction::class) {
                joined = true
                // The closest the cat comes to waypoint 34 during the scene; it must be under 20.
                atBench = minOf(atBench, abs(cat.worldX - village.view.graph.getNode(34).position.x))
            }
            // Petted: the cat lies in the "cat" slot of grandma's skeleton, its own actor hidden
            if (life.grandmaActor.spineObject.getSkeletonInSlot("cat") != null && !cat.isVisible) petted = true
            // Every clip seen on track 0 is kept for the final check.
            cat.spineObject.state.getCurrent(0)?.animationName?.let { clips.add(it) }
        }
        assertTrue(joined && atBench < 20f)
        assertTrue(petted)
        assertTrue(clips.contains("scene/grandma_pet/end"))
        // The cat must have left the scene rather than run out of time inside it.
        assertTrue(walk.stateClass != RunScriptAction::class)
    }

    @Test
    fun catTurnsAtTheBenchToDrinkTheMilkAndGoesOn() {
        val scheduler = scheduler()
        stopGrandma()
        // Grandpa's director stopped too: on his bench visit a cat passing by drops its turn to the milk
        life.grandpaActor.script?.cancel()
        // A bowl is placed for the cat to find on its route.
        life.effectsController.placeBowl()
        // The route is rebuilt after the bowl is placed.
        scheduler.buildRoute()
        val walk = scheduler.script as CatWalkScript
        var drank = false
        var t = 0
        // Up to 180 s; ends once the cat has drunk and left its RunScriptAction.
        while (t++ < 1800 && !(drank && walk.stateClass != RunScriptAction::class)) {
            run(100)
            drank = drank || scene.milkState.isInUse
        }
        // The milk must be below half and the bowl free again.
        assertTrue(drank && scene.milkState.level < 0.5f && !scene.milkState.isInUse)
        assertTrue(walk.stateClass != RunScriptAction::class)
    }

    @Test
    fun catYawnsInProfile() {
        val scheduler = scheduler()
        // Queues an idle, then 3 s let it start.
        scheduler.queueIdle()
        run(3000)
        assertEquals("idle/yawns_in_profile", (scheduler.script as CatYawnIdle).trackNames[0])
    }

    @Test
    fun catSitsInTheTreeWithABird() {
        val scheduler = scheduler()
        val bird = CatTreeBird(cat)
        scheduler.playScript(bird)
        // Only 0.5 s runs, so a track time of 4 s or more means the clip was started part way in.
        run(500)
        // 120 left of the tree's waypoint 8, facing right, its clip from 4 s on
        assertEquals("scene/tree/tree_up_bird_1a", bird.trackNames[0])
        assertEquals(village.view.graph.getNode(8).position.x - 120f, cat.worldX, 1f)
        assertEquals(2, cat.direction)
        assertTrue(checkNotNull(cat.spineObject.state.getCurrent(0)).trackTime >= 4f)
    }
}
