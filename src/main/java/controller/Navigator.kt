package controller

/**
 * The controller's navigation: back leaves the controller's screen, so it asks to close.
 */
class Navigator(private val controller: BaseController) {

    /**
     * Back always asks the controller to close; no history is kept here.
     */
    fun back() {
        controller.onCloseRequested()
    }
}
