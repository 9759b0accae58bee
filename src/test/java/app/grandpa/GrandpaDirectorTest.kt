package app.grandpa

import character.SeasonTable
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import script.DelayScript
import script.Script

/** Grandpa's director left to pick on its own: its rules decide what it may pick. */
@RunWith(RobolectricTestRunner::class)
class GrandpaDirectorTest {

    /** The scripts the director runs, in order, over the given seconds. */
    private fun SceneRun.picks(seconds: Int): List<Script> {
        val scripts = mutableListOf<Script>()
        // Forty 25 ms steps make a second of village time.
        repeat(seconds * 40) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS)
            // Compared by identity, so a script is listed once while it runs.
            director.currentScript?.let { if (it !== scripts.lastOrNull()) scripts.add(it) }
        }
        return scripts
    }

    @Test
    fun winterPicksOnlyWinterScenesWithATimedWaitBetween() {
        val run = SceneRun("2024-01-10")
        // 500 s of village time is enough for at least two scenes.
        val scripts = run.picks(500)
        val scenes = scripts.filterIsInstance<GrandpaScene>()
        assertTrue(scripts.toString(), scenes.size >= 2)
        val rules = SeasonTable.createRules()
        // checkNotNull fails if a scene's rule id has no rule.
        assertTrue(scenes.map { it.getRuleId() }.toString(), scenes.all { "winter" in checkNotNull(rules[it.getRuleId()]).getSeasons() })
        // Scenes and waits alternate; a debug build waits 8 seconds.
        for (i in 1 until scripts.size) {
            val (before, after) = scripts[i - 1] to scripts[i]
            // No two scenes run back to back.
            assertTrue(before is DelayScript || after is DelayScript)
            // A one-millisecond margin around the 8 s wait.
            if (after is DelayScript) assertTrue(after.delay in 8000L..8001L)
        }
    }

    @Test
    fun atNightOnlyTheDoorMiniScenesArePicked() {
        val run = SceneRun("2024-07-10", "03:00")
        // The horse ride's cart clip is left out: the lock that asks for a ride has no rule, so any hour may draw it
        val scenes = run.picks(300).filterIsInstance<GrandpaScene>().filter { it !is GrandpaSingleAnimation }
        assertTrue(scenes.isNotEmpty())
        assertTrue(scenes.toString(), scenes.all { it is SingleActionScene })
    }
}
