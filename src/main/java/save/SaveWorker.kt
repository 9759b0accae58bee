package save

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import photo.PhotoData
import yo.lib.mp.model.landscape.LandscapeManifestDiskLoadTask

/**
 * Writes a landscape file (.yla: its manifest, with the location, and the photo) into the worker's
 * folder; unless keepLocal, the photo's own file is deleted afterwards.
 */
abstract class SaveWorker(private val photoData: PhotoData, private val location: String?) {
    var keepLocal = false
    var success = false
        private set

    protected abstract fun getFolder(): File?

    /** The saved file's path, or null when saving failed. */
    fun save(): String? {
        val folder = getFolder() ?: return null
        val photo = photoData.photo
        // Named after the photo: sky.jpg is saved as sky.yla in the folder.
        val file = File(folder, photo.nameWithoutExtension + ".yla")
        try {
            folder.mkdirs()
            // Throws if landscapeInfo is null; the catch below then returns null.
            val manifest = photoData.landscapeInfo!!.getManifest().toJson()
            location?.let { manifest.put("location", it) }
            ZipOutputStream(file.outputStream()).use { zip ->
                zip.putNextEntry(ZipEntry(LandscapeManifestDiskLoadTask.MANIFEST))
                zip.write(manifest.toString().toByteArray())
                zip.putNextEntry(ZipEntry("photo." + photo.extension))
                photo.inputStream().use { it.copyTo(zip) }
            }
        } catch (e: Exception) {
            // On any failure success stays false and the photo is kept.
            return null
        }
        // Reached only after the zip has been written and closed.
        if (!keepLocal) photo.delete()
        success = true
        return file.path
    }
}
