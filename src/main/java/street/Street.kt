package street

/** The street before the house: its left and right edges (world x) at its depth z. */
class Street(val left: Float, val right: Float, val z: Float)
