package save

import app.host.HostApplication
import java.io.File
import photo.PhotoData

/**
 * Saves into the folder of the save mode: 1 the app's private files, 6 the app's own external
 * files (private files when there is none); no other mode has a folder.
 */
class ModeSaveWorker(private val mode: Int, photoData: PhotoData, location: String?) : SaveWorker(photoData, location) {
    override fun getFolder(): File? {
        val context = HostApplication.instance
        // Any mode but 1 or 6 gives null, so save() writes nothing and returns null.
        return when (mode) {
            1 -> File(context.filesDir, "landscapes")
            // getExternalFilesDir can return null; private files are used then.
            6 -> File(context.getExternalFilesDir(null) ?: context.filesDir, "landscapes")
            else -> null
        }
    }
}
