/*
 * Checks that starting the app with a home location puts the village landscape's container on the
 * renderer stage under the name landscape, with its four hills in order, the first two of their
 * own classes, and the ticker running.
 */
package appcore

import app.debug.MainFragment
import character.HillOne
import character.HillTwo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Container
import yo.activity.MainActivity

@RunWith(RobolectricTestRunner::class)
class OpenVillageTest {

    @Test
    fun mainScreenOpensTheVillageWithItsHills() {
        val activity = launch.startWithHome()
        val controller = (activity.currentFragment as MainFragment).getMainController()
        val village = checkNotNull(controller.getLandscape())
        val stage = controller.getRenderer().getStage()
        val view = stage.getChildByName("landscape") as Container
        // Compared by identity, so the stage must hold the landscape's own container, not another
        // one.
        assertSame(village.view.container, view)
        val hills = view.getChildByName("hills") as Container
        assertEquals(listOf("hill1", "hill2", "hill3", "hill4"), hills.children.map { it.name })
        assertTrue(hills.children[0] is HillOne && hills.children[1] is HillTwo)
        assertTrue(controller.getRenderer().ticker.isRunning)
    }
}
