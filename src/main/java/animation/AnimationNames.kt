package animation

/** Names of the characters' shared animations. */
object AnimationNames {
    /** Going into the house: at the end of a scene, directly, and directly with an item. */
    val homeIn = listOf("home_in/scene", "home_in/direct", "home_in/direct_item")

    /** Standing idle. */
    val idle = listOf("idle/0", "idle/1", "idle/2")

    /** Head poses: left, neutral, right, and far right (reached only through right). */
    val head = listOf("head/to_left", "head/default", "head/to_right", "head/to_far_right")
}
