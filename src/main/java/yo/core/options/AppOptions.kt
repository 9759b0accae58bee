package yo.core.options

/**
 * The app's rating options: whether the user may be asked to rate the app, and whether it is due.
 */
object AppOptions {
    /**
     * Starts false: the rating prompt is not due until something sets it.
     */
    var isRatePromptDue = false
    /**
     * Starts true: the user may be asked to rate until this is turned off.
     */
    var isRateAllowed = true
}
