package guide

/**
 * The guide panel of the main screen: holds the guide page that is open.
 */
class AndroidGuideController {
    var current: GuideDetailsController? = null
        private set

    /**
     * Replaces any open page, and the previous page is not notified.
     */
    fun open(details: GuideDetailsController) {
        current = details
    }
}
