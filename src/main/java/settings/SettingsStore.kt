/*
 * Settings JSON held in memory by key. Putting a key again replaces it, and an unknown key gives
 * null.
 */
package settings

import kotlinx.serialization.json.JsonObject

/**
 * The settings loaded, by key.
 */
object SettingsStore {
    private val entries = HashMap<String, JsonObject>()

    fun put(key: String, data: JsonObject) {
        entries[key] = data
    }

    fun get(key: String): JsonObject? = entries[key]
}
