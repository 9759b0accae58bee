package app.menu

import rs.core.event.Signal

/**
 * Base class for all menu items.
 *
 * Life cycle:
 * refresh() -> onRefresh()
 *
 */
abstract class BaseItem(val id: String) {

    /**
     * Subclasses send this item itself through this signal when their value changes.
     */
    val events = Signal()

    var isVisible: Boolean = true

    /** Called by refresh(); does nothing by default. */
    protected open fun onRefresh() {
    }

    /**
     * Public entry point; subclasses override onRefresh.
     */
    fun refresh() {
        onRefresh()
    }

}
