/*
 * Holds manual test actions that run against a MainFragment. Most of them open a guide, a store
 * page, a landscape share link or a scrolled landscape through the fragment and its main
 * controller. The location test starts a LocationInfoLoadTask. Its error signal stores the task's
 * error resolver and shows a RetryPrompt, whose retry calls that stored resolver, and its finish
 * signal logs the result and hides the prompt. runLocationTest does nothing unless
 * DevFlags.enabled is set, and finishTests finishes the current test only then but always logs.
 */
package app.debug

import appcore.MainController
import devtools.DevFlags
import devtools.RetryPrompt
import guide.AndroidGuideController
import guide.GuideDetailsController
import java.util.HashMap
import location.LocationIds
import location.LocationInfoLoadTask
import location.LocationInfoRequest
import platform.AppLog
import rs.core.log
import rs.core.task.Task
import site.SiteInfo
import tests.TestRegistry

class TestController(private val fragment: MainFragment) {
    private var token: Int = 3143256
    /**
     * Holds the error resolver from the most recent failed location load. retryLocationLoad needs
     * it to retry.
     */
    private var errorResolver: Task.ErrorResolver? = null

    /**
     * Read from the fragment on every access rather than cached.
     */
    private val mainController: MainController
        get() = fragment.getMainController()


    fun reset() {

    }

    fun finishTests() {
        if (DevFlags.enabled) {
            TestRegistry.getCurrentTest().finish()
            mainController.getThreadController().post {
                done()
            }
        }
        AppLog.info("TestController", "test: finished!")
    }

    private fun done() {

    }

    fun runLocationTest() {
        if (!DevFlags.enabled) return

        val locationId = "1608258"
        startLocationTest(locationId)
    }

    fun openGuide() {
        val guideController = mainController.getGuideController() as AndroidGuideController
        val guideDetailsController = GuideDetailsController(guideController)
        // Configured before open, so the details controller starts in test mode with skip and
        // close already enabled.
        guideDetailsController.testMode = true
        guideDetailsController.setSkipEnabled(true)
        guideDetailsController.setCloseEnabled(true)
        guideController.open(guideDetailsController)

    }

    fun openStore() {
        val appId = "com.yowindow.ocean"
        fragment.getLinkOpener().openStorePage(appId, null)
    }

    fun shareLandscape() {
        val landscapeId = "634"
        val extra = "#commento-db1dd97f031ec47e51d863af21e2088dac75a7fa3ddedf03adb0da351f54d923"
        val url = "http://landscape." + SiteInfo.getDomain() + "/l/" + landscapeId + extra
        fragment.getLinkOpener().openUrl(url)
    }

    fun openScrollLandscape() {
        val landscapeId = "2866"
        val url = "http://landscape." + SiteInfo.getDomain() + "/l/" + landscapeId
        // The same URL is passed under extra_scroll_to_landscape, together with
        // extra_scroll_to_middle set to true; panels are closed before the landscape opens.
        val options = HashMap<String, Any>()
        options.put("extra_scroll_to_landscape", url)
        options.put("extra_scroll_to_middle", true)
        fragment.closePanels()
        fragment.getMainController().openLandscape(url, options)
    }

    private fun startLocationTest(id: String?) {
        // A null id falls back to a normalized default, but runLocationTest always passes a
        // non-null id, so that path skips LocationIds.normalize.
        val id = id ?: LocationIds.normalize("1613491")
        val info = LocationInfoRequest(id)
        info.source = "test"
        val locationTask = LocationInfoLoadTask(info)
        locationTask.setUserCanRetryAfterError(true)
        // the prompt retries the load through the resolver kept from the error
        val retryPrompt = RetryPrompt { this@TestController.retryLocationLoad() }
        // Handlers are attached before start, so they are in place for any signal the task raises
        // from then on.
        locationTask.onErrorSignal.add { ev -> onLocationLoadError(retryPrompt, ev.task) }
        locationTask.onFinishSignal.add { ev -> onLocationLoadFinish(locationTask, retryPrompt, ev.task) }
        locationTask.start()
    }

    /**
     * Only works after onLocationLoadError has stored a resolver; with none stored it throws
     * IllegalStateException.
     */
    private fun retryLocationLoad() {
        val resolver = this.errorResolver
        if (resolver != null) {
            resolver.resolve(true, false)
        } else {
            throw IllegalStateException("Required value was null.")
        }
    }

    private fun onLocationLoadError(retryPrompt: RetryPrompt, task: Task) {
        // The resolver is saved before consume is called on the task, and then the prompt is shown
        // so the load can be retried.
        this.errorResolver = task.getErrorResolver()
        task.consume()
        retryPrompt.setVisible(true)
        retryPrompt.show()
    }

    private fun onLocationLoadFinish(task: LocationInfoLoadTask, retryPrompt: RetryPrompt, it: Task) {
        // On success the loaded info is logged, and otherwise task.error is logged when present.
        // The prompt is hidden in every case, including after a successful retry.
        if (task.isSuccess) {
            log("LocationInfo loaded, result...\n" + task.getInfo())
        } else if (task.error != null) {
            log("LocationInfo error=" + task.error)
        }
        retryPrompt.setVisible(false)
    }

}
