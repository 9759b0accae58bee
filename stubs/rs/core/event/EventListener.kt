// Small working replacement of the maker's core library (rs.core): a listener of dispatched values.
package rs.core.event

fun interface EventListener<T> {
    fun onEvent(value: T)
}
