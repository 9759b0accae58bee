package common

/**
 * A range of floats from start to end.
 */
class FloatRange(@JvmField val start: Float, @JvmField val end: Float)
