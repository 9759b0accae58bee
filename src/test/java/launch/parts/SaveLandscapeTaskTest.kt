/*
 * Runs SaveLandscapeTask on a small photo in several modes and checks where the landscape file
 * ends up. The save helper builds a LandscapeInfo with an empty manifest and a three-byte photo in
 * the cache, starts the task and drains the main looper. It then checks that success matches a
 * null error, and that the source photo remains only if keepLocal was set or the save failed.
 * State carries over between the calls in order, since landscape storage is initialised only
 * before the later mode-0 saves.
 */
package launch.parts

import android.os.Looper
import app.host.HostApplication
import app.landscape.task.SaveLandscapeTask
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import photo.PhotoData
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

@RunWith(RobolectricTestRunner::class)
class SaveLandscapeTaskTest {
    private val app = HostApplication.instance

    /**
     * Returns the PhotoData so that callers can read the localPath the task set on its info.
     */
    private fun save(mode: Int, keepLocal: Boolean = false): PhotoData {
        val info = LandscapeInfo("photo").apply { manifest = LandscapeManifest(JSONObject()) }
        val data = PhotoData(info, File(app.cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        val task = SaveLandscapeTask(mode, data, "gn:2643743")
        task.setKeepLocal(keepLocal)
        task.start()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(task.isSuccess, task.error == null)
        assertEquals(keepLocal || !task.isSuccess, data.photo.exists())
        return data
    }

    @Test
    fun savesInEachModeAndFailsWithoutAFolder() {
        // Mode 1 saves to landscapes/photo.yla under filesDir, and mode 0 (next line) saves to the
        // same relative path under getExternalFilesDir.
        assertEquals(File(app.filesDir, "landscapes/photo.yla").path, save(1).landscapeInfo!!.localPath)
        assertEquals(File(app.getExternalFilesDir(null), "landscapes/photo.yla").path, save(0).landscapeInfo!!.localPath)
        // After storage is initialised with a tree uri, a mode-0 save goes to storage/photo.yla
        // instead.
        YoStorage.landscapeStorage.initializeWithUri("content://tree/landscapes")
        val kept = save(0, keepLocal = true).landscapeInfo!!
        assertEquals(File(app.getExternalFilesDir(null), "storage/photo.yla").path, kept.localPath)
        // The manifest began as an empty JSON object, yet after the save its default view has a
        // horizon level set.
        assertTrue(kept.manifest.getDefaultView().isHorizonLevelSet())
        // With mode 99 the task fails, so localPath stays null and the photo file is kept.
        val failed = save(99)
        assertNull(failed.landscapeInfo!!.localPath)
    }
}
