/*
 * A titled toggle item whose boolean flag starts false and dispatches the item on events when
 * notified.
 */
package app.menu

import rs.core.event.ObservableValue

class FlagItem(id: String, title: String) : TitledItem(id, title) {

    val flagChanged = ObservableValue<Boolean>(false).apply {
        addListener {
            events.dispatch(this@FlagItem)
        }
    }
}
