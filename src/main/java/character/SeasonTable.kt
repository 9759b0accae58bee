/*
 * Holds the season and weather rules that decide when the village's scripts may play. createRules
 * gives grandpa's scenes as GrandpaSceneRule values and rules gives grandma's scripts as
 * SeasonRule values, each map keyed by the script id. Both build a new read-only map on every call
 * from the three shared season sets. For example, grandma_milk_cow allows spring to autumn, months
 * 4 to 10, 0 to 40 °C and hours 6 to 20, and keeps SeasonRule's defaults of no bad weather, snow
 * or night.
 */
package character

/** The rules of the village's scenes, by the scene's rule id. */
object SeasonTable {
    /**
     * All four seasons, as the lowercase names every rule below uses.
     */
    private val ALL = setOf("spring", "summer", "autumn", "winter")
    /**
     * Every season but winter.
     */
    private val WARM = setOf("spring", "summer", "autumn")
    /**
     * Only winter, for the snow and ice scenes.
     */
    private val WINTER = setOf("winter")

    /**
     * Each entry names the seasons, and some add a GrandpaSceneRule.Range of temperatures (20f to
     * 45f for sunbathing and swimming), an hour span or named flags. Anything an entry leaves out
     * comes from GrandpaSceneRule's own defaults.
     */
    fun createRules(): Map<String, GrandpaSceneRule> = mapOf(
        "grandpa_apple_tree" to GrandpaSceneRule(ALL),
        "grandpa_coffee" to GrandpaSceneRule(WARM),
        "grandpa_digging" to GrandpaSceneRule(setOf("spring", "autumn"), allowedWhenTired = false),
        "grandpa_dog_play" to GrandpaSceneRule(ALL, allowedWhenTired = false),
        "grandpa_artist" to GrandpaSceneRule(WARM, GrandpaSceneRule.Range(5f, 45f)),
        "grandpa_bench" to GrandpaSceneRule(WARM),
        "grandpa_bench_chicken_feed" to GrandpaSceneRule(WARM),
        "grandpa_fishing" to GrandpaSceneRule(setOf("summer"), GrandpaSceneRule.Range(10f, 45f), 5..20),
        "grandpa_kite" to GrandpaSceneRule(WARM, allowedWhenTired = false),
        "grandpa_mow" to GrandpaSceneRule(setOf("summer"), GrandpaSceneRule.Range(10f, 45f), allowedWhenTired = false),
        "grandpa_mushrooms" to GrandpaSceneRule(setOf("summer", "autumn")),
        "grandpa_pig_pursuit" to GrandpaSceneRule(ALL, allowedInPrecipitation = true),
        "grandpa_single_animation" to GrandpaSceneRule(ALL),
        "grandpa_ski" to GrandpaSceneRule(WINTER),
        "grandpa_sunbathe" to GrandpaSceneRule(setOf("summer"), GrandpaSceneRule.Range(20f, 45f), 10..18, clouds = setOf("clear", "partly")),
        "grandpa_swimming" to GrandpaSceneRule(setOf("summer"), GrandpaSceneRule.Range(20f, 45f), 9..19),
        "grandpa_testbed" to GrandpaSceneRule(emptySet()),
        "grandpa_walk_around_house" to GrandpaSceneRule(emptySet()),
        "grandpa_workout" to GrandpaSceneRule(ALL, allowedWhenTired = false),
        "grandpa_ice_skating" to GrandpaSceneRule(WINTER, GrandpaSceneRule.Range(-40f, 0f), allowedWhenTired = false),
        "grandpa_shaman" to GrandpaSceneRule(WARM, allowedInPrecipitation = true, allowedWhenStormy = true),
        "grandpa_single_action" to GrandpaSceneRule(ALL, hours = 0..23, allowedInPrecipitation = true, allowedWhenStormy = true),
        "grandpa_pig_sledding" to GrandpaSceneRule(WINTER),
        "grandpa_snowman" to GrandpaSceneRule(WINTER),
        "grandpa_wander" to GrandpaSceneRule(ALL),
        "grandpa_well" to GrandpaSceneRule(WARM),
        "grandpa_winter_fishing" to GrandpaSceneRule(WINTER),
        "grandpa_woodcutter" to GrandpaSceneRule(ALL, allowedWhenTired = false),
    )

    /** Grandma's scripts' rules, by the script's id. */
    fun rules(): Map<String, SeasonRule> = mapOf(
        "grandma_wander" to SeasonRule(ALL, temps = SeasonRule.Bounds(-25f, 40f), hours = 8..20, snow = true),
        "grandma_milk_cow" to SeasonRule(WARM, SeasonRule.Bounds(4, 10), SeasonRule.Bounds(0f, 40f), 6..20),
        "grandma_bench" to SeasonRule(WARM, SeasonRule.Bounds(4, 9), SeasonRule.Bounds(10f, 40f), 8..20),
        "grandma_coffee" to SeasonRule(WARM, SeasonRule.Bounds(3, 10), SeasonRule.Bounds(5f, 40f), 7..19),
    )
}
