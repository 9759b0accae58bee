package app.debug

/**
 * Starts the location test of the given main screen.
 */
object LocationTestLauncher {
    fun launch(screen: MainFragment) {
        // Does the same as picking Location test in the main screen's test dialog.
        screen.testController.runLocationTest()
    }
}
