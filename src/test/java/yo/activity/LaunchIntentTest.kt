/*
 * Launches MainActivity with various intents and checks what each one does. It covers the selected
 * location, analytics log lines for notification opens, the moment's date and season, and
 * landscape files opened by file or content URI. Every launch acts on the app's shared location
 * manager, so each step in the first test sees the selection left by the one before.
 */
package yo.activity

import android.content.Intent
import android.net.Uri
import app.debug.MainFragment
import app.host.HostApplication
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import time.TimeUtil

@RunWith(RobolectricTestRunner::class)
class LaunchIntentTest {
    private val app = HostApplication.instance
    private val manager = app.getLocations().getManager()

    private fun launch(intent: Intent) =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup().get()

    private fun view(data: String) = Intent(Intent.ACTION_VIEW, Uri.parse(data))

    /**
     * Builds in memory a zip holding only manifest.json, whose surprise menu has one child
     * labelled Kite, which the file tests read back.
     */
    private fun landscapeFile() = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use {
            it.putNextEntry(ZipEntry("manifest.json"))
            it.write("""{"surpriseMenuUi": {"children": [{"id": "kite", "label": "Kite"}]}}""".toByteArray())
        }
    }.toByteArray()

    @Test
    fun locationsNotificationsAndMoment() {
        launch(Intent(Intent.ACTION_MAIN).putExtra("locationId", "gn:2988507"))
        assertEquals("gn:2988507", manager.getSelectedId())
        // Here the intent data is a JSON text carrying a geoname_id, and the selected id comes
        // back with the "gn:" prefix added.
        launch(view("""{"geoname_id": "2950159"}"""))
        assertEquals("gn:2950159", manager.getSelectedId())
        launch(view("http://example.com/weather?location_id=gn:1850147"))
        assertEquals("gn:1850147", manager.getSelectedId())
        launch(Intent(Intent.ACTION_VIEW).addCategory("rain_notification").addCategory("temperature_leap_notification"))
        // The rain and temperature categories leave the selection unchanged; each of them only
        // logs its analytics event, which is checked below.
        assertEquals("gn:1850147", manager.getSelectedId())
        launch(Intent(Intent.ACTION_VIEW).addCategory("alert_notification"))
        assertEquals("#home", manager.getSelectedId())
        val events = ShadowLog.getLogsForTag("Analytics").map { it.msg }
        assertEquals(listOf("morning_rain_notification_app_opened", "temperature_leap_notification_app_opened", "alert_notification_app_opened"), events)
        manager.selectLocation("gn:2988507")
        // A plain main intent with no location id selects home again, even though a location was
        // just selected by hand.
        launch(Intent(Intent.ACTION_MAIN))
        assertEquals("#home", manager.getSelectedId())
        manager.setHome("gn:2643743", false)
        val main = launch(Intent().putExtra("date", "2026-07-15").putExtra("time", "14:30")).currentFragment as MainFragment
        // The expected local time is the parsed date extra plus the parsed time extra; the
        // landscape's season then follows from that moment.
        assertEquals(TimeUtil.parseDate("2026-07-15") + TimeUtil.parseTime("14:30"), app.model.momentModel.moment.getLocalTime())
        assertEquals("summer", main.getMainController().getLandscape()!!.view.context.season.name)
    }

    @Test
    fun landscapeFilesAndAnUnknownUri() {
        val file = File(app.cacheDir, "meadow.yla").apply { writeBytes(landscapeFile()) }
        val fileState = launch(view(Uri.fromFile(file).toString())).landscapeTask!!.getState()
        assertTrue(fileState.isSuccess && !fileState.isContentUri)
        assertEquals("Kite", fileState.landscapeInfo!!.manifest.surpriseMenuUi!!.children!![0].label)
        val content = Uri.parse("content://downloads/files/meadow.yla")
        shadowOf(app.contentResolver).registerInputStream(content, landscapeFile().inputStream())
        val contentState = launch(Intent(Intent.ACTION_VIEW, content)).landscapeTask!!.getState()
        assertTrue(contentState.isSuccess && contentState.isContentUri)
        // A content URI without the .yla ending gets no landscape task, only the toast.
        val unknown = launch(view("content://downloads/files/notes"))
        assertNull(unknown.landscapeTask)
        assertEquals("Can not open uri", ShadowToast.getTextOfLatestToast())
        // A .yla content URI with no registered stream still gets a task, but the task fails.
        assertFalse(launch(view("content://downloads/files/missing.yla")).landscapeTask!!.getState().isSuccess)
    }
}
