/*
 * Reads an optional string field, giving null when the key is missing or holds JSON null.
 */
package jsonutil

import org.json.JSONObject

object JsonUtil {
    fun getStringOrNull(json: JSONObject, key: String): String? = if (json.isNull(key)) null else json.getString(key)
}
