package character

/**
 * When grandpa's director may pick a scene: the seasons, clouds (none listed: any), air and felt
 * temperature ranges in °C, the hours (inclusive), and whether he may go when tired, in rain or in
 * a storm.
 */
class GrandpaSceneRule(
    private val seasons: Set<String>,
    private val temperature: Range = Range(-40f, 45f),
    private val hours: IntRange = 7..21,
    private val allowedWhenTired: Boolean = true,
    private val allowedInPrecipitation: Boolean = false,
    private val clouds: Set<String> = emptySet(),
    private val allowedWhenStormy: Boolean = false,
) {
    class Range(private val min: Float, private val max: Float) {
        fun getMin(): Float = min

        fun getMax(): Float = max
    }

    fun getSeasons(): Collection<String> = seasons

    /**
     * An empty set places no limit on clouds.
     */
    fun getClouds(): Collection<String> = clouds

    fun getTemperature(): Range = temperature

    /**
     * This returns the same range as getTemperature; no separate felt range is kept.
     */
    fun getComfortTemperature(): Range = temperature

    /**
     * Both ends are inclusive; the default is 7 to 21.
     */
    fun getHours(): IntRange = hours

    fun isAllowedWhenTired(): Boolean = allowedWhenTired

    fun isAllowedInPrecipitation(): Boolean = allowedInPrecipitation

    fun isAllowedWhenStormy(): Boolean = allowedWhenStormy
}
