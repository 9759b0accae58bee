/*
 * Launches the app with a home and checks that the village's life part comes up. After one second,
 * every listed actor has the view's container as its parent. Grandpa's GrandpaDirector is then
 * polled once per simulated second until it starts a GrandpaScene within 30 seconds, which must
 * finish within 120 seconds in all. The scene's rule id links the run and finish log lines to it,
 * and the director still has a timed script active afterwards.
 */
package village

import app.debug.MainFragment
import app.grandpa.GrandpaScene
import app.grandpa.GrandpaDirector
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LifeTest {
    /**
     * Built as a field, so each test method gets a freshly launched activity.
     */
    private val village = checkNotNull((launch.startWithHome().currentFragment as MainFragment).getMainController().getLandscape())

    private fun logs() = ShadowLog.getLogsForTag("rs").map { it.msg }

    @Test
    fun villageComesAliveAndGrandpasDirectorPlaysAScene() {
        val life = village.lifePart
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        for (actor in listOf(life.grandpaActor, life.grandmaActor, life.dogActor, life.catActor, life.horseActor, life.tractorActor)) {
            assertSame(village.view.container, actor.parent)
        }
        val director = life.grandpaActor.script as GrandpaDirector
        var scene: GrandpaScene? = null
        var seconds = 0
        // seconds counts looper seconds across both loops, so the limit of 120 includes the time
        // spent waiting for the scene.
        while (scene == null && seconds++ < 30) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            scene = director.currentScript as? GrandpaScene
        }
        val id = checkNotNull(scene).getRuleId()
        while (!scene.isFinished && seconds++ < 120) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(logs().containsAll(listOf("=== run script: $id", "=== finish script: $id")))
        assertTrue(director.isTimedScriptActive())
    }
}
