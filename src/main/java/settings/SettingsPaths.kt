package settings

import platform.ContextHolder
import java.io.File

/**
 * Where the settings files are: one JSON file for each key, in the app's files folder.
 */
object SettingsPaths {
    val defaultKey = "settings"

    /**
     * A null key uses defaultKey: files/settings/settings.json.
     */
    fun getPath(key: String?): String =
        File(File(ContextHolder.getInstance().context.filesDir, "settings"), "${key ?: defaultKey}.json").path
}
