package character

/** The rules of the village's scenes, by the scene's rule id. */
object SeasonTable {
    private val ALL = setOf("spring", "summer", "autumn", "winter")
    private val WARM = setOf("spring", "summer", "autumn")
    private val WINTER = setOf("winter")

    fun createRules(): Map<String, HorseRule> = mapOf(
        "grandpa_apple_tree" to HorseRule(ALL),
        "grandpa_coffee" to HorseRule(WARM),
        "grandpa_digging" to HorseRule(setOf("spring", "autumn"), allowedWhenTired = false),
        "grandpa_dog_play" to HorseRule(ALL, allowedWhenTired = false),
        "grandpa_artist" to HorseRule(WARM, HorseRule.Range(5f, 45f)),
        "grandpa_bench" to HorseRule(WARM),
        "grandpa_bench_chicken_feed" to HorseRule(WARM),
        "grandpa_fishing" to HorseRule(setOf("summer"), HorseRule.Range(10f, 45f), 5..20),
        "grandpa_kite" to HorseRule(WARM, allowedWhenTired = false),
        "grandpa_mow" to HorseRule(setOf("summer"), HorseRule.Range(10f, 45f), allowedWhenTired = false),
        "grandpa_mushrooms" to HorseRule(setOf("summer", "autumn")),
        "grandpa_pig_pursuit" to HorseRule(ALL, allowedInPrecipitation = true),
        "grandpa_single_animation" to HorseRule(ALL),
        "grandpa_ski" to HorseRule(WINTER),
        "grandpa_sunbathe" to HorseRule(setOf("summer"), HorseRule.Range(20f, 45f), 10..18, clouds = setOf("clear", "partly")),
        "grandpa_swimming" to HorseRule(setOf("summer"), HorseRule.Range(20f, 45f), 9..19),
        "grandpa_testbed" to HorseRule(emptySet()),
        "grandpa_walk_around_house" to HorseRule(emptySet()),
        "grandpa_workout" to HorseRule(ALL, allowedWhenTired = false),
        "grandpa_ice_skating" to HorseRule(WINTER, HorseRule.Range(-40f, 0f), allowedWhenTired = false),
        "grandpa_shaman" to HorseRule(WARM, allowedInPrecipitation = true, allowedWhenStormy = true),
        "grandpa_single_action" to HorseRule(ALL, hours = 0..23, allowedInPrecipitation = true, allowedWhenStormy = true),
        "grandpa_pig_sledding" to HorseRule(WINTER),
        "grandpa_snowman" to HorseRule(WINTER),
        "grandpa_wander" to HorseRule(ALL),
        "grandpa_well" to HorseRule(WARM),
        "grandpa_winter_fishing" to HorseRule(WINTER),
        "grandpa_woodcutter" to HorseRule(ALL, allowedWhenTired = false),
    )

    /** Grandma's scripts' rules, by the script's id. */
    fun rules(): Map<String, SeasonRule> = mapOf(
        "grandma_wander" to SeasonRule(ALL, temps = SeasonRule.Bounds(-25f, 40f), hours = 8..20, snow = true),
        "grandma_milk_cow" to SeasonRule(WARM, SeasonRule.Bounds(4, 10), SeasonRule.Bounds(0f, 40f), 6..20),
        "grandma_bench" to SeasonRule(WARM, SeasonRule.Bounds(4, 9), SeasonRule.Bounds(10f, 40f), 8..20),
        "grandma_coffee" to SeasonRule(WARM, SeasonRule.Bounds(3, 10), SeasonRule.Bounds(5f, 40f), 7..19),
    )
}
