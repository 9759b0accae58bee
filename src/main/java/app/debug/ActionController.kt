package app.debug

import guide.GuideDetailsController
import tests.TestRegistry

/**
 * The main screen's developer actions: the new landscapes guide and the developer test.
 */
class ActionController(private val fragment: MainFragment) {

    fun open() {
        val guideController = fragment.getMainController().getGuideController()
        // Each call makes a new details controller, given the guide controller that opens it.
        guideController.open(GuideDetailsController(guideController))
    }

    fun runTest() {
        TestRegistry.start("test2")
    }
}
