package yo.lib.mp.model.storage

import android.content.Context
import app.host.HostApplication
import java.io.File

/**
 * The app's storages.
 */
object YoStorage {
    /**
     * A new instance on each read; all of them share the "storage" preferences.
     */
    internal val landscape: LandscapeStorage
        get() = LandscapeStorage(HostApplication.instance)
}

/**
 * Where the user's landscapes are kept: usable once the user has granted a storage folder (its URI
 * is remembered); the landscapes go to the app's storage.
 */
class LandscapeStorage(private val context: Context) {
    private val prefs = context.getSharedPreferences("storage", Context.MODE_PRIVATE)

    val isInitialized: Boolean
        get() = prefs.getString("landscapeTreeUri", null) != null

    fun initializeWithUri(uri: String) {
        // apply() writes later, but the stored value can be read back at once.
        prefs.edit().putString("landscapeTreeUri", uri).apply()
    }

    /**
     * Falls back to internal files when external storage is unavailable.
     */
    fun getFolder(): File = File(context.getExternalFilesDir(null) ?: context.filesDir, "storage")
}
