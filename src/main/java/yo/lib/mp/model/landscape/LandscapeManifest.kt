/*
 * Wraps the manifest's JSON and edits it in place, so toJson returns every change made through the
 * default view. A missing defaultView object is created and put into the JSON when the manifest is
 * built.
 */
package yo.lib.mp.model.landscape

import org.json.JSONObject

/**
 * A landscape's manifest (manifest.json in the landscape file): its default view and its
 * "Surprises" menu.
 */
class LandscapeManifest(private val json: JSONObject) {
    class View(private val json: JSONObject) {
        fun isHorizonLevelSet(): Boolean = json.has("horizonLevel")

        fun setHorizonLevel(value: Int) {
            json.put("horizonLevel", value)
        }
    }

    class MenuUi(val children: List<Child>?)

    class Child(val id: String, val label: String, val emoji: String?)

    private val defaultView = View(json.optJSONObject("defaultView") ?: JSONObject().also { json.put("defaultView", it) })

    /**
     * Read once, at construction. An absent or empty emoji becomes null, and a child without an id
     * or label throws JSONException.
     */
    val surpriseMenuUi: MenuUi? = json.optJSONObject("surpriseMenuUi")?.let { ui ->
        MenuUi(ui.optJSONArray("children")?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it).run { Child(getString("id"), getString("label"), optString("emoji").ifEmpty { null }) } }
        })
    }

    fun getDefaultView(): View = defaultView

    fun toJson(): JSONObject = json
}
