package animation

/** Names of the characters' shared animations. */
object AnimationNames {
    /** Going into the house: at the end of a scene, directly, and directly with an item. */
    val homeIn = listOf("home_in/scene", "home_in/direct", "home_in/direct_item")

    /** Standing idle. */
    val idle = listOf("idle/0", "idle/1", "idle/2")

    /** Head poses: left, neutral, right, and far right (reached only through right). */
    val head = listOf("head/to_left", "head/default", "head/to_right", "head/to_far_right")

    /** Going into the house: the home-in list, then the happy, sad and pig scenes. */
    fun sceneAnimations(): List<String> = homeIn + listOf("home_in/scene_happy", "home_in/scene_sad", "home_in/scene_pig")

    /** Coming out of the house: happy, sad and plain. */
    fun poseAnimations(): List<String> = listOf("home_out/happy", "home_out/sad", "home_out/default")

    /**
     * Returns the head list itself, in the same order: left, default, right, far right.
     */
    fun headAnimations(): List<String> = head

    /** The skin's slots that a skin tint colours. */
    fun slotNames(): List<String> = listOf("body", "head", "hands", "legs")
}
