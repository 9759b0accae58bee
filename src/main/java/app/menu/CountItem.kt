/*
 * A toggle menu item holding an integer counter starting at 0; whenever the counter notifies its
 * listeners, the item dispatches itself on events.
 */
package app.menu

import rs.core.event.ObservableValue

class CountItem(id: String) : ToggleItem(id) {

    private val counter: ObservableValue<Int> = ObservableValue(0).apply {
        addListener {
            events.dispatch(this@CountItem)
        }
    }

    fun getCountChanged(): ObservableValue<Int> {
        return counter
    }

}
