// Small working replacement of the maker's core library (rs.core): an untyped signal; listeners are
// EventListeners of any type or plain functions.
package rs.core.event

open class Signal {
    private val listeners = ArrayList<Any>()

    fun add(listener: EventListener<*>) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun add(listener: () -> Unit) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun remove(listener: EventListener<*>) {
        listeners.remove(listener)
    }

    fun remove(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun removeAll() {
        listeners.clear()
    }

    fun clear() = removeAll()

    @Suppress("UNCHECKED_CAST")
    fun dispatch(value: Any? = null) {
        for (listener in listeners.toList()) {
            if (listener is EventListener<*>) (listener as EventListener<Any?>).onEvent(value)
            else (listener as () -> Unit)()
        }
    }
}
