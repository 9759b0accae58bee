package platform

/**
 * The app's edition: the premium app, with weather reports, not a beta build.
 */
object AppMode {
    val isPremium = true
    val isWeatherReportable = true
    val isBetaBuild = false
}
