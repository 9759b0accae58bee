package app.cat.actor

import actors.ActorHandle
import android.os.Looper
import character.FlagActor
import character.LandscapeScene
import character.Level
import character.VillageLandscape
import java.time.Duration
import landscape.LandscapeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.Renderer

@RunWith(RobolectricTestRunner::class)
class CatTest {
    private val village = VillageLandscape(LandscapeView(Renderer(), VillageLandscape.ASSETS_PATH))

    init {
        // The test's cat is the only one: the village's own cat and grandma's picker, who takes the
        // milk bowl out and in, are stopped
        village.lifePart.catActor.script?.cancel()
        village.lifePart.grandmaActor.script?.cancel()
    }

    private fun handle(name: String): ActorHandle {
        val handle = ActorHandle(village.view)
        handle.name = name
        handle.setFolder(name)
        handle.setSkeletonFiles(arrayOf("$name.skel"))
        village.view.container.addChild(handle)
        handle.load()
        return handle
    }

    private fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun schedulerSendsTheCatOnWalksWithIdles() {
        handle("tree_spn")
        val cat = handle("cat")
        val scheduler = CatScheduler(cat)
        cat.runScript(scheduler)
        val levels = HashSet<Level>()
        val clips = HashSet<String>()
        for (i in 0 until 1800) {
            run(100)
            val walk = scheduler.script as? CatWalkScript ?: continue
            levels.add(walk.getLocation())
            clips.add(walk.trackEntries[0])
        }
        assertTrue(levels.isNotEmpty() && Level.UNDEF !in levels)
        assertTrue(clips.contains("walk/0"))
        assertTrue(clips.any { it.startsWith("idle/") || it.startsWith("walk/transition/") })
    }

    @Test
    fun runsBetweenTwoFlags() {
        val cat = handle("cat")
        val scheduler = CatScheduler(cat)
        cat.runScript(scheduler)
        scheduler.playScript(FlagsLauncherBehavior(cat))
        run(1000)
        val flags = village.view.container.children.filterIsInstance<FlagActor>().sortedBy { it.worldX }
        assertEquals(2, flags.size)
        // 500 apart; each pass to the right sets the right one 0 to 40 further
        assertTrue(flags[1].worldX - flags[0].worldX in 500f..540f)
        assertTrue(cat.isBusy)
        var right = Float.NEGATIVE_INFINITY
        var backLeft = Float.POSITIVE_INFINITY
        val walk = (scheduler.script as FlagsLauncherBehavior).currentScript as WalkingFlagsBehavior
        val modes = HashSet<String>()
        for (i in 0 until 1200) {
            run(100)
            modes.add(walk.animationBase)
            if (cat.worldX > right) right = cat.worldX
            if (right > flags[1].worldX - 20f) backLeft = minOf(backLeft, cat.worldX)
            if (backLeft < flags[0].worldX + 80f) break
        }
        assertTrue(right > flags[1].worldX - 20f)
        assertTrue(backLeft < flags[0].worldX + 80f)
        assertTrue(modes.containsAll(listOf("walk", "run")))
    }

    @Test
    fun catYawnsAndDrinksTheMilkDown() {
        val cat = handle("cat")
        val scheduler = CatScheduler(cat)
        cat.runScript(scheduler)
        scheduler.queueIdle()
        run(3000)
        assertEquals("idle/yawns_in_profile", (scheduler.script as CatYawnIdle).trackEntries[0])
        val scene = LandscapeScene.of(village.view)
        scene.getEffectsController().placeBowl()
        val drink = DrinkMilkBehavior(cat)
        scheduler.playScript(drink)
        run(3000)
        assertTrue(scene.milkState.isInUse)
        run(120000)
        assertTrue(scene.milkState.level <= 0f)
        assertFalse(scene.milkState.isInUse)
        assertTrue(drink.isFinished)
    }
}
