/*
 * Runs the Test menu's hooks by list position, idling the main looper after each click, and checks
 * each effect in turn. Hook 0 finishes the started registry test, hook 1 logs a show line, and
 * hook 2 opens a guide in test mode with skip and close. Hook 3 starts a market link and hooks 4
 * and 5 open landscape links.
 */
package app.debug

import android.os.Looper
import app.menu.openMenu
import app.menu.startApp
import app.menu.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import tests.TestRegistry

@RunWith(RobolectricTestRunner::class)
class TestControllerTest {
    private val fragment = startApp()

    /**
     * Reopens the Test dialog on each call and clicks by index, so a change in the hooks' order
     * breaks the checks below.
     */
    private fun runHook(index: Int) {
        openMenu(fragment).tap("Test")
        ShadowAlertDialog.getLatestAlertDialog().listView.performItemClick(null, index, index.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun logged(text: String) = ShadowLog.getLogs().any { it.msg.contains(text) }

    @Test
    fun testItemRunsEachHook() {
        // A registry test is started first so that hook 0 has one to finish.
        val test = TestRegistry.start("t")
        runHook(0)
        assertTrue(test.isFinished)
        assertTrue(logged("test: finished!"))
        runHook(1)
        assertTrue(logged("show: visible=true"))
        runHook(2)
        val guide = fragment.getMainController().getGuideController().current!!
        assertTrue(guide.testMode && guide.isSkipEnabled() && guide.isCloseEnabled())
        runHook(3)
        // Hook 3 starts an activity whose data uses the market scheme.
        assertEquals("market", shadowOf(fragment.requireActivity()).nextStartedActivity.data!!.scheme)
        runHook(4)
        assertTrue(shadowOf(fragment.requireActivity()).nextStartedActivity.dataString!!
            .startsWith("http://landscape.example.com/l/634#commento-"))
        runHook(5)
        assertTrue(logged("landscape not available: http://landscape.example.com/l/2866"))
    }
}
