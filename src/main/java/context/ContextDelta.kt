package context

/**
 * What changed in a theme's context: all of it, or its time.
 */
class ContextDelta(@JvmField val all: Boolean, @JvmField val time: Boolean)
