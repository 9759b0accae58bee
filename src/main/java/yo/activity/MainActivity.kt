/*
 * onCreate first marks the activity ready. It applies the launch intent only on a fresh start,
 * then either starts location onboarding or shows the main fragment, depending on whether a home
 * location exists. applyInput turns the parsed intent into a selected location, a changed moment
 * and, for a URI, a landscape-opening task. The onboarding controller lives from its start until
 * its result flow fires. Until then it gets the first say on back presses and is stopped if the
 * activity is destroyed.
 */
package yo.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import app.debug.ActivityInputParser
import app.debug.MainFragment
import app.host.HostApplication
import app.landscape.task.OpenLandscapeTask
import app.menu.ReadyHost
import location.LocationIds
import location.onboarding.LocationOnboardingController
import permissions.PermissionManager
import platform.AppLog
import time.TimeUtil
import yo.ui.MenuActivity

/**
 * The launcher activity: applies its launch intent, runs the location onboarding on the first run
 * (no home location chosen yet), then shows the main screen. Ready once created.
 */
class MainActivity : MenuActivity(), ReadyHost {
    /**
     * Gets the permission results passed on from onRequestPermissionsResult.
     */
    val permissionManager = PermissionManager(this)
    private var locationOnboarding: LocationOnboardingController? = null
    private var ready = false
    /**
     * Set only when the launch intent carries a URI; the task is started as soon as it is made.
     */
    var landscapeTask: OpenLandscapeTask? = null
        private set

    override fun isReady(): Boolean = ready

    fun getLocationOnboarding(): LocationOnboardingController? = locationOnboarding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fragments restored by super.onCreate were made before this was ready, so they show no
        // content; the fragment shown below replaces them. The launch intent is applied once.
        ready = true
        // A saved state means the activity was recreated, so the intent's location and time are
        // not applied a second time.
        if (savedInstanceState == null) applyInput(intent)
        if (HostApplication.instance.getLocations().getManager().getHomeId() == null) {
            startLocationOnboarding()
        } else {
            showFragment(MainFragment())
        }
    }

    private fun applyInput(intent: Intent) {
        val input = ActivityInputParser()
        try {
            input.parseIntent(intent)
        } catch (e: YoActivityInputException) {
            AppLog.info("MainActivity", "launch intent: ${e.message}")
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
            return
        }
        val model = HostApplication.instance.model
        val manager = HostApplication.instance.getLocations().getManager()
        input.locationId?.let { manager.selectLocation(it) }
        // A plain launch (from the app icon) opens the home location.
        if (input.isDefaultInput) manager.selectLocation(LocationIds.HOME)
        val moment = model.momentModel.moment
        // The moment changes only when the input is not live and a date, a time or both are given.
        if (!input.live && !(TimeUtil.isNaN(input.date) && TimeUtil.isNaN(input.time))) {
            // With no date, the current local day's midnight is used: the local time is floored to
            // a multiple of DAY, so 1.5 days in ms becomes 86,400,000. The time, in ms from the
            // start of the day, is then added, or 0 if it is absent.
            val date = if (TimeUtil.isNaN(input.date)) moment.getLocalTime() / DAY * DAY else input.date
            moment.setLocalTime(date + if (TimeUtil.isNaN(input.time)) 0L else input.time)
        }
        input.uri?.let { landscapeTask = OpenLandscapeTask(Uri.parse(it)).apply { start() } }
    }

    private fun startLocationOnboarding() {
        val controller = LocationOnboardingController(this)
        locationOnboarding = controller
        // On any result the controller is stopped and the field is cleared, so back presses and
        // onDestroy no longer reach it.
        controller.resultFlow.addListener {
            controller.stop()
            locationOnboarding = null
            showFragment(MainFragment())
        }
        controller.start()
        showFragment(controller.createExplanationFragment())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionManager.onRequestPermissionsResult(requestCode, grantResults)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back presses go to the onboarding only while it is running; a true result means it
        // handled the press.
        if (locationOnboarding?.onBackPressed() == true) return
        super.onBackPressed()
    }

    override fun onDestroy() {
        locationOnboarding?.stop()
        super.onDestroy()
    }

    companion object {
        /**
         * 86,400,000 ms.
         */
        private const val DAY = 24 * 60 * 60 * 1000L
    }
}
