package action

import kotlin.reflect.KClass

/** Makes a new action of a registered class. */
class ActionSelector {
    private val factories = HashMap<KClass<out Action>, () -> Action>()

    fun register(type: KClass<out Action>, factory: () -> Action) {
        factories[type] = factory
    }

    /**
     * Throws IllegalStateException for a class never registered; every call runs the factory
     * again.
     */
    fun create(type: KClass<out Action>): Action = checkNotNull(factories[type]) { "no action $type" }()
}
