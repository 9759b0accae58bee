/*
 * Opens the landscape as a zip stream and scans its entries for manifest.json, parsing the first
 * match into result. Content URIs are opened through the content resolver, and any other URI is
 * read as a file path.
 */
package yo.lib.mp.model.landscape

import android.net.Uri
import app.host.HostApplication
import java.io.FileInputStream
import java.util.zip.ZipInputStream
import org.json.JSONObject
import rs.core.RsError
import rs.core.task.Task

/**
 * Reads the manifest (manifest.json) of the landscape file with the given file or content URI.
 */
class LandscapeManifestDiskLoadTask(private val id: String) : Task() {
    private var result: LandscapeManifest? = null

    fun getResult(): LandscapeManifest? = result

    override fun doStart() {
        val uri = Uri.parse(id)
        try {
            // A content URI whose resolver returns no stream fails here and ends as a load error.
            val input = if (uri.scheme == "content") HostApplication.instance.contentResolver.openInputStream(uri)!! else FileInputStream(uri.path)
            ZipInputStream(input).use { zip ->
                while (true) {
                    // A null entry means the end of the archive.
                    val entry = zip.nextEntry ?: break
                    if (entry.name == MANIFEST) {
                        result = LandscapeManifest(JSONObject(zip.readBytes().decodeToString()))
                        break
                    }
                }
            }
        } catch (e: Exception) {
            errorFinish(RsError("loadError", "Can not read the manifest of $id: $e"))
            return
        }
        // Any read or parse error, or an archive without the manifest, finishes the task with an
        // error, and getResult then stays null.
        if (result == null) errorFinish(RsError("loadError", "No manifest in $id")) else done()
    }

    companion object {
        const val MANIFEST = "manifest.json"
    }
}
