package anim

/** Names of numbered animations and the name hash that display objects are found by. */
object AnimationFrames {
    /** prefix + start, ..., prefix + (start + count - 1). */
    fun buildNames(prefix: String, count: Int, start: Int): Array<String> = Array(count) { "$prefix${start + it}" }

    /** The hash of a display object's name (DisplayObject.nameHash). */
    fun nameHash(name: String): Int = name.hashCode()

    /** The same hand pose on the other side: left and right swapped. */
    fun mirror(name: String): String = name.replace("left", "\u0000").replace("right", "left").replace("\u0000", "right")

    /** The two-digit name of a frame or clip index: 1 gives "01". */
    fun indexName(index: Int): String = index.toString().padStart(2, '0')
}
