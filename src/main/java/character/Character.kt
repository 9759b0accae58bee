package character

/** The grandparents, as the dog and the benches tell them apart. */
enum class Character {
    /**
     * GreetingScene treats every value other than GRANDPA as grandma.
     */
    GRANDPA,
    GRANDMA,
}
