package character

/**
 * When grandma may play a script: the seasons, towns (none listed: any), months and air
 * temperatures (°C) from low to high, the hours (inclusive), and whether she goes out in bad
 * weather, in rain or snow, and at night.
 */
class SeasonRule(
    private val seasons: Set<String>,
    private val months: Bounds<Int> = Bounds(1, 12),
    private val temps: Bounds<Float> = Bounds(-40f, 45f),
    private val hours: IntRange = 7..21,
    private val towns: Set<String> = emptySet(),
    private val badWeather: Boolean = false,
    private val snow: Boolean = false,
    private val night: Boolean = false,
) {
    /**
     * Holds the two ends as given; nothing checks that low is not above high.
     */
    class Bounds<T : Comparable<T>>(private val low: T, private val high: T) {
        fun low(): T = low

        fun high(): T = high
    }

    fun seasons(): Collection<String> = seasons

    /**
     * Empty by default, which means any town.
     */
    fun towns(): Collection<String> = towns

    fun months(): Bounds<Int> = months

    fun temps(): Bounds<Float> = temps

    /**
     * Seven to twenty-one o'clock by default, both ends included.
     */
    fun hours(): IntRange = hours

    fun allowsBadWeather(): Boolean = badWeather

    fun allowsSnow(): Boolean = snow

    fun allowsNight(): Boolean = night
}
