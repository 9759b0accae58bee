package app.menu

import rs.core.event.EventListener

/**
 * Menu item that holds other items and dispatches its own event when one of them changes.
 */
class ItemGroup(id: String, val name: String?) : BaseItem(id) {

    val items = mutableListOf<ToggleItem>()

    /**
     * One shared listener, so removing it in clearItems detaches every child.
     */
    private val listener = object : EventListener<BaseItem> {
        override fun onEvent(value: BaseItem) {
            // Sends the group itself, not the child that changed.
            events.dispatch(this@ItemGroup)
        }
    }

    fun addItem(item: ToggleItem) {
        // The group subscribes to the child; the child's own listeners stay attached.
        item.events.add(listener)
        items += item
    }

    fun clearItems() {
        for (item in items) {
            item.events.remove(listener)
        }
        items.clear()
    }
}
