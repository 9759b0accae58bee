/*
 * Maps an action class to one or more factory functions. create tries them in registration order,
 * returns the first Action built and sets its type to the requested class.
 */
package action

import kotlin.reflect.KClass

class StateRegistry {
    private val creators = mutableMapOf<KClass<*>, MutableList<(Array<out Any>) -> Any>>()

    fun register(id: KClass<*>, creatorFunc: (Array<out Any>) -> Any) {
        creators.getOrPut(id) { mutableListOf() }.add(creatorFunc)
    }

    fun create(id: KClass<out Action>, vararg args: Any): Action {
        val candidates = creators[id] ?: throw NoSuchElementException("Unregistered type: $id")
        // A creator that throws is skipped, as is one whose result fails the cast to Action. If
        // every creator fails, or none are registered, NoSuchElementException is thrown.
        for (creator in candidates) {
            try {
                val action = creator(args) as Action
                action.type = id
                return action
            } catch (e: Throwable) {
                continue
            }
        }
        throw NoSuchElementException("Unregistered constructor for $id")
    }
}
