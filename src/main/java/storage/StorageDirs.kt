package storage

import android.content.Context
import java.io.File

/**
 * The app's folders in the device's shared storage.
 */
object StorageDirs {
    /**
     * Null when shared storage is unavailable; private files are used then.
     */
    fun getStorageRoot(context: Context): File = context.getExternalFilesDir(null) ?: context.filesDir
}
