package nav

/** The other facing (direction 1 or 2): grandma turns to face the way she flips to. */
fun Int.normalize(): Int = Direction.opposite(this)
