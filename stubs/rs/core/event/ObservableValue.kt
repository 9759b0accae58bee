// Small working replacement of the maker's core library (rs.core): a value whose changes are
// dispatched to its listeners.
package rs.core.event

@Suppress("UNCHECKED_CAST")
open class ObservableValue<T>(initial: T) : Event<T>() {
    constructor() : this(null as T)

    private var current: T = initial

    var value: T
        get() = current
        set(v) {
            if (current != v) dispatch(v)
        }

    override fun dispatch(value: T) {
        current = value
        super.dispatch(value)
    }
}
