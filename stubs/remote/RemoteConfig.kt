// Stand-in for the remote config service: no remote values arrive here, so each key answers its
// default (none), unless a caller puts a value itself.
package remote

class RemoteConfig {
    private val values = HashMap<String, Any>()

    val forecaRadarBaseUrl: String
        get() = getString("foreca_radar_base_url") ?: "https://radar.example.com"

    fun put(key: String, value: Any) {
        values[key] = value
    }

    fun getString(key: String): String? = values[key] as? String

    fun getBoolean(key: String): Boolean = values[key] as? Boolean ?: false
}
