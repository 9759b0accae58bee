package math

/** A colour with alpha, each part 0..1. */
data class Rgba(val r: Float, val g: Float, val b: Float, val a: Float)
