package app.menu

import rs.core.event.ObservableValue

/**
 * Menu entry backed by a map of entries.
 *
 */
class MapItem(id: String, val title: String) : ToggleItem(id) {

    val entries = mutableMapOf<String, Any>()

    /**
     * Any change, including back to null, notifies the item's listeners.
     */
    val onChange = ObservableValue<String?>(null).apply {
        addListener {
            events.dispatch(this@MapItem)
        }
    }
}
