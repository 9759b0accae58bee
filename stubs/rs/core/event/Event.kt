// Small working replacement of the maker's core library (rs.core): a typed signal; each dispatched
// value goes to every listener added.
package rs.core.event

open class Event<T> {
    private val listeners = ArrayList<EventListener<T>>()

    fun add(listener: EventListener<T>) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun addListener(listener: EventListener<T>) = add(listener)

    fun remove(listener: EventListener<T>) {
        listeners.remove(listener)
    }

    fun removeAll() {
        listeners.clear()
    }

    fun clear() = removeAll()

    open fun dispatch(value: T) {
        for (listener in listeners.toList()) listener.onEvent(value)
    }
}
