package app.cat.actor

import actors.ActorHandle
import android.os.Looper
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
