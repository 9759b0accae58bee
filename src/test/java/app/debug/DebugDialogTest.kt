/*
 * Opens the Debug item from the app menu and drives its list dialog. Each command is found by its
 * ListMenuItem id and clicked, then the main looper runs for a second so posted work finishes.
 * Results are read from the log, options, notifications, toasts and models.
 */
package app.debug

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import app.menu.openMenu
import app.menu.startApp
import app.menu.tap
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import rs.lib.mp.ui.ListMenuItem
import server.YoServer
import tests.TestRegistry
import yo.app.R
import yo.core.options.ServerOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.options.DebugOptions

@RunWith(RobolectricTestRunner::class)
class DebugDialogTest {
    private val fragment = startApp()
    /**
     * The dialog is opened while the test object is built, so every test starts with the command
     * list showing.
     */
    private val list = openDebugDialog()

    private fun openDebugDialog(): ListView {
        openMenu(fragment).tap("Debug")
        return ShadowAlertDialog.getLatestAlertDialog().requireViewById(R.id.list)
    }

    private fun run(id: String) {
        // first throws if no item has that id, so a renamed or removed command fails the test
        // here.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as ListMenuItem).id == id }
        list.performItemClick(null, position, position.toLong())
        // One second of looper time lets commands that post their work finish before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * A substring match across every log entry captured by Robolectric, whatever the tag.
     */
    private fun logged(text: String) = ShadowLog.getLogs().any { it.msg.contains(text) }

    @Test
    fun listsItsCommandsAndDumpsToTheLog() {
        // The list holds 17 commands.
        assertEquals(17, list.adapter.count)
        listOf("dumpMemory", "dumpOptions", "dumpDeviceInfo", "dumpSpriteTree", "gc", "checkShowcaseUpdates").forEach { run(it) }
        listOf("memory: used=", "debugMode=true", "device: ", "Stage \"stage\"", "checking the showcase version").forEach {
            assertTrue(it, logged(it))
        }
    }

    @Test
    fun urlEditorsSetAndClearTheServers() {
        // Returns the text the editor showed before the new value was entered, so each call also
        // checks the previous setting.
        fun edit(id: String, value: String): String {
            run(id)
            val editor = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            val input = shadowOf(editor).view as EditText
            val shown = input.text.toString()
            input.setText(value)
            editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            return shown
        }
        edit("yoServer", "local")
        assertEquals("local", ServerOptions.getHost())
        // Clearing the editor leaves ServerOptions with no host, and YoServer then reports
        // android1.
        assertEquals("local", edit("yoServer", ""))
        assertNull(ServerOptions.getHost())
        assertEquals("android1", YoServer.getHost())
        // Before being set, the map server editor shows radar.
        assertEquals("radar", edit("mapServer", "map1"))
        assertEquals("map1", DebugOptions.getMapServerName())
    }

    @Test
    fun commandsReachTheirTargets() {
        val context = fragment.requireContext()
        // A cache subfolder is made first so that cleanLandscapeCache has something to delete.
        val cache = File(LandscapeServer.getCachePath(), "l1").apply { mkdirs() }
        YoModel.billingModel.setUnlimitedSubscribed(true)
        listOf("rainNotification", "temperatureLeapNotification", "discardUnlimited", "newLandscapesGuide", "test2")
            .forEach { run(it) }
        val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The two notification commands each post one notification.
        assertEquals(2, shadowOf(notifications).allNotifications.size)
        assertTrue(YoModel.licenseManager.isFree)
        assertFalse(fragment.getMainController().getGuideController().current!!.testMode)
        assertEquals("test2", TestRegistry.getCurrentTest().name)
        run("cleanLandscapeCache")
        assertFalse(cache.exists())
        assertEquals("Cache cleaned", ShadowToast.getTextOfLatestToast())
        run("timeSwipeTutorial")
        assertEquals("Swipe left or right to change the time", ShadowToast.getTextOfLatestToast())
        // testCrash throws from the clicked item, and the exception reaches the test through the
        // looper run.
        assertThrows(IllegalStateException::class.java) { run("testCrash") }
    }
}
