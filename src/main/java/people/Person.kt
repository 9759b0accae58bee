package people

import character.Character

/** The grandparents as they sit on the bench. */
object Person {
    /** Each one's seat along the bench, as an x offset from its node (34). */
    val benchOffsets: Map<Character, Float> = mapOf(Character.GRANDPA to -60f, Character.GRANDMA to 60f)
}
