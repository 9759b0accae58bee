package events

import character.SpineVillageActor

/**
 * Named events among the village's actors. Listeners are registered per event name (or for all
 * names); a sticky event stays set as a flag until it is cleared.
 */
class EventBus {

    /** Raw listener, given each event as an object. */
    interface EventListener : BusListener

    fun interface Listener<T> {
        fun onEvent(event: T)
    }

    /**
     * An event; its sender is the actor that sent it.
     */
    open class Event(
        @get:JvmName("name") val name: String,
        private val origin: Any?,
        @get:JvmName("value") val value: Int = 0,
        val sticky: Boolean = false,
        val urgent: Boolean = false,
        val exclusive: Boolean = false,
        val isImportant: Boolean = false,
    ) {
        /**
         * Null when the origin is not an actor, for example plain data passed as the origin.
         */
        val sender: SpineVillageActor? get() = origin as? SpineVillageActor

        fun getName(): String = name
        fun getValue(): Int = value
        fun getActor(): SpineVillageActor? = sender

        /**
         * Unchecked cast, so a wrong T fails only where the result is used.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T> data(): T? = origin as T?

        override fun toString(): String = "Event($name, value=$value)"
    }

    /**
     * The null key holds listeners for every name, and insertion order is kept.
     */
    private val listeners = LinkedHashMap<String?, MutableList<Any>>()
    private val flags = HashSet<String>()

    fun subscribe(name: String?, listener: Any) {
        val list = listeners.getOrPut(name) { ArrayList() }
        // A listener is added once per name, and repeat subscriptions are ignored.
        if (!list.contains(listener)) list.add(listener)
    }

    fun subscribe(listener: Any) = subscribe(null, listener)

    fun unsubscribe(name: String?, listener: Any) {
        listeners[name]?.remove(listener)
    }

    /** Removes the listener from every name. */
    fun unsubscribe(listener: Any) {
        for (list in listeners.values) list.remove(listener)
    }

    @Suppress("UNCHECKED_CAST")
    fun dispatch(event: Event) {
        // The flag is set before listeners run, so they already see hasFlag return true.
        if (event.sticky) flags.add(event.name)
        // Listeners for the name come first, then those for all names. One registered both ways is
        // called once.
        val targets = (listeners[event.name].orEmpty() + listeners[null].orEmpty()).distinct()
        for (listener in targets) {
            when (listener) {
                is BusListener -> listener.onEvent(event)
                is Listener<*> -> (listener as Listener<Event>).onEvent(event)
            }
        }
    }

    fun hasFlag(name: String): Boolean = flags.contains(name)

    fun setFlag(name: String) {
        flags.add(name)
    }

    fun clearSticky(name: String) {
        flags.remove(name)
    }
}
