package guide

/**
 * A guide page; in test mode it is opened by the developer tests.
 */
class GuideDetailsController(val guideController: AndroidGuideController) {
    var testMode = false
    /**
     * Skip and close both start disabled until they are set.
     */
    private var skipEnabled = false
    private var closeEnabled = false

    fun isSkipEnabled(): Boolean = skipEnabled

    fun setSkipEnabled(value: Boolean) {
        skipEnabled = value
    }

    fun isCloseEnabled(): Boolean = closeEnabled

    fun setCloseEnabled(value: Boolean) {
        closeEnabled = value
    }
}
