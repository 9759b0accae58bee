/*
 * Drives the first-run location onboarding. It runs a device geo-location lookup when settings and
 * permission allow, and it runs an IP lookup unless a location is already saved. It also picks
 * which fragment the MenuActivity shows: loading or confirmation. Progress is tracked in fields:
 * geoResolved marks the geo path as done, denied or skipped, while geoLocation and ipLocation hold
 * what each path found. finish sets finished and dispatches true on resultFlow. start must run
 * once before the other steps, and stop cancels both tasks and drops the resultFlow listeners.
 * Task callbacks, button handlers and back presses all end in continueWithIpLocation or finish.
 */
package location.onboarding

import androidx.fragment.app.Fragment
import app.host.HostApplication
import location.LocationInfo
import location.model.GeoTask
import location.model.IpTask
import location.model.LocationInfos
import platform.ContextHolder
import platform.AppLog
import permissions.PermissionCallback
import platform.settings.PlatformSettings
import platform.startup.StartupTracker
import platform.threads.Threads
import platform.util.Checks
import platform.util.LocationPermissions
import rs.core.event.EventListener
import rs.core.event.ObservableValue
import rs.core.task.AsyncTask
import rs.core.task.TaskEvent
import yo.activity.MainActivity
import yo.ui.MenuActivity
import app.menu.BaseFragment

class LocationOnboardingController(private val activity: MenuActivity) {
    private val locationModel = HostApplication.instance.model.getLocationModel()
    private val appContext = ContextHolder.getInstance().getContext()
    private var started = false
    private var finished = false
    /**
     * finish dispatches true, which is the only value sent here; stop removes all listeners.
     */
    @JvmField
    val resultFlow = ObservableValue<Boolean>()

    /**
     * Geo-location task.
     */
    private var geoTask: GeoTask? = null
    private var geoLocation: LocationInfo? = null
    /**
     * Becomes true once geo detection has finished, been denied or been skipped. Until then, IP
     * results are only stored and not acted on.
     */
    private var geoResolved: Boolean = false

    private var ipTask: AsyncTask? = null
    private var ipLocation: LocationInfo? = null

    /**
     * Set while a permission request is pending, so that Next or Back cannot start a second one.
     * The permission callback clears it.
     */
    private var permissionRequested: Boolean = false

    private fun showFragment(fragment: BaseFragment) {
        AppLog.info("LocationOnboardingController", "showOnboardingFragment: ${fragment.logTag}")
        activity.showFragment(fragment)
    }

    private fun startGeoLocationDetection() {
        AppLog.info("LocationOnboardingController", "startGeoLocationDetection")
        // Only one geo task may exist at a time. The previous one must have finished or been
        // cancelled, both of which set geoTask to null.
        Checks.requireNull(geoTask, "GeoTask allready initialized")
        val locationController = locationModel.getLocationController()
        // Retained for the task's lifetime: released in the finish listener, or in cancelGeoTask
        // (which removes that listener).
        locationController.retain()
        val geoTask = GeoTask(locationController)
        geoTask.lookAround = true
        geoTask.timeout = 5000L

        geoTask.onFinishSignal.add(object : EventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                onGeoTaskFinished(geoTask)
                locationController.release()
            }
        })
        this.geoTask = geoTask
        // The start is posted to the main thread, so the listener and this.geoTask are already in
        // place before the task can finish.
        Threads.main().post { geoTask.start() }
    }

    /**
     * Does nothing when no task is pending. Otherwise it removes the finish listeners, so
     * onGeoTaskFinished and the release inside that listener do not run, and the controller
     * retained at start is released here instead.
     */
    private fun cancelGeoTask() {
        val task = geoTask ?: return
        AppLog.info("LocationOnboardingController", "cancelGeoLocationTask")
        task.cancel()
        task.onFinishSignal.removeAll()
        locationModel.getLocationController().release()
        geoTask = null
    }

    /**
     * Falls back to the IP result. If an IP location exists and the host is a MainActivity, the
     * user is asked to confirm it. If there is no IP task, because a saved location was used,
     * nothing happens. If the IP task finished without a usable location, onboarding ends. If the
     * task is still running, the loading screen is shown until onIpTaskFinished calls back.
     */
    private fun continueWithIpLocation() {
        AppLog.info("LocationOnboardingController", "continueWithIpLocation")
        cancelGeoTask()

        if (ipLocation != null && activity is MainActivity) {
            showConfirmationFragment()
            return
        }
        val task = ipTask ?: return
        if (task.isFinished()) {
            finish()
        } else {
            // show loading fragment, await for IP location task to finish
            showLoadingFragment()
        }
    }

    private fun finish() {
        finished = true
        resultFlow.dispatch(true)
    }

    /**
     * A failed IP lookup ends onboarding only when the geo path has already settled without a
     * result. While geo is still running, its finish handler decides instead.
     */
    private fun onIpDetectionFailed() {
        if (!geoResolved) return
        if (geoLocation == null) {
            // location can not be detected by any means
            finish()
        }
    }

    private fun hasLocationPermission(): Boolean {
        return LocationPermissions.hasPermission()
    }

    private fun onGeoLocationPermissionDenied() {
        AppLog.info("LocationOnboardingController", "onGeoLocationPermissionDenied")
        geoResolved = true
        continueWithIpLocation()
    }

    /**
     * A denied result marks geo as resolved and falls back to IP. A granted one shows loading,
     * enables geo-location in the model and starts the geo task.
     */
    fun onGeoLocationPermissionResult(result: IntArray) {
        AppLog.info("LocationOnboardingController", "onGeoLocationPermissionResult: result=${result.joinToString(", ")}")
        if (!LocationPermissions.isGranted(result)) {
            onGeoLocationPermissionDenied()
            return
        }
        showLoadingFragment()
        locationModel.setGeoLocationEnabled(true)
        locationModel.apply()
        startGeoLocationDetection()
    }

    /**
     * geoTask is cleared first, so a later cancelGeoTask does nothing. A cancelled task stops here
     * and a failed one falls back to IP. A successful one saves its location and ends onboarding
     * without asking for confirmation.
     */
    private fun onGeoTaskFinished(t: GeoTask) {
        geoTask = null
        geoResolved = true
        AppLog.info("LocationOnboardingController", "onGeoLocationTaskFinished: cancelled=${t.isCancelled()}, success=${t.isSuccess()}")
        if (t.isCancelled()) return

        if (!t.isSuccess()) {
            continueWithIpLocation()
            return
        }

        val locationInfo = t.locationInfo?: throw NullPointerException("locationInfo is null")
        this.geoLocation = locationInfo
        AppLog.info("LocationOnboardingController", "onGeoLocationTaskFinished: locationId=${locationInfo.getId()}")
        locationModel.setLocation(locationInfo)
        locationModel.apply()
        finish()
    }

    /**
     * Cancelled tasks are ignored. A success with a location records ipLocation, and anything else
     * is handled as a failure.
     */
    private fun onIpTaskFinished(t: IpTask) {
        AppLog.info("LocationOnboardingController", "onIpLocationTaskFinished: cancelled=${t.isCancelled()}, success=${t.isSuccess()}")
        if (t.isCancelled()) return
        if (t.isSuccess() && t.getLocationInfo() != null) {
            val locationInfo = t.getLocationInfo() ?: return
            ipLocation = locationInfo
            AppLog.infoFormat("LocationOnboardingController", "onIpLocationDetected: %s", locationInfo.getId())
            onIpLocationReady()
            return
        }
        onIpDetectionFailed()
    }

    /**
     * If geo already found a location, onboarding has already finished, so the IP result is only
     * kept.
     */
    private fun onIpLocationReady() {
        if (!geoResolved) return

        if (geoLocation == null) {
            // geo-detection failed
            continueWithIpLocation()
        }
    }

    /**
     * Request code 22 goes to the permission manager. An empty grantResults array is ignored,
     * which leaves the current screen up so that Next can ask again.
     */
    private fun requestLocationPermission() {
        (activity as MainActivity).permissionManager.requestPermissions(22, LocationPermissions.permissions(),
            object : PermissionCallback {
                override fun onResult(grantResults: IntArray) {
                    permissionRequested = false
                    if (grantResults.size == 0) {
                        return
                    }
                    onGeoLocationPermissionResult(grantResults)
                }
             })
    }

    private fun showLoadingFragment() {
        showFragment(LoadingFragment())
    }

    private fun showConfirmationFragment() {
        showFragment(ConfirmationFragment())
    }

    /**
     * Geo detection starts right away only when location is allowed and permission is already
     * granted. Otherwise the permission is requested only through onExplanationNext. With no saved
     * location an IP task starts. With a saved one, its id gives ipLocation directly, and ipTask
     * stays null.
     */
    fun start() {
        AppLog.info("LocationOnboardingController", "start")
        Checks.requireFalse(started, "Already started")
        StartupTracker.mark()

        if (PlatformSettings.isLocationAllowed()) {
            if (hasLocationPermission()) {
                // run geo-location detection only if the permission is already granted
                locationModel.setGeoLocationEnabled(true)
                startGeoLocationDetection()
            }
        } else {
            // set true to force IP-detection task to continue work immediately
            geoResolved = true
        }

        val savedLocation = locationModel.getSavedLocation()
        if (savedLocation == null) {
            // init IP detection task
            startIpLocationDetection()
        } else {
            ipLocation = LocationInfos.get(checkNotNull(savedLocation.getLocationId()))
        }
        // started is set last, so IP callbacks that fire during start see isStarted() as false and
        // are posted to the main thread instead.
        started = true
    }

    private fun startIpLocationDetection() {
        AppLog.info("LocationOnboardingController", "startIpLocationDetection")
        val ipTask = locationModel.createIpLocationTask()
        ipTask.onFinishSignal.add(object : EventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                // A task that finishes inside start would otherwise act before geoResolved and
                // ipLocation are settled. Posting defers the handler until a later main-thread
                // turn.
                if (!isStarted()) {
                    Threads.main().post { onIpTaskFinished(ipTask) }
                } else {
                    onIpTaskFinished(ipTask)
                }
            }
        })
        this.ipTask = ipTask
        ipTask.start()
    }

    /**
     * Leaves started and finished unchanged. The geo controller retain is released through
     * cancelGeoTask.
     */
    fun stop() {
        resultFlow.removeAll();
        val task = ipTask
        if (task != null) {
            task.cancel()
            task.onFinishSignal.removeAll()
        }
        cancelGeoTask()
    }

    fun createExplanationFragment(): Fragment {
        return ExplanationFragment()
    }

    fun onExplanationNext() {
        AppLog.info("LocationOnboardingController", "onExplanationNext")
        if (permissionRequested) return
        permissionRequested = true
        requestLocationPermission()
    }

    fun getIpLocation(): LocationInfo? {
        return ipLocation
    }

    fun isFinished(): Boolean {
        return finished
    }

    fun isStarted(): Boolean {
        return started
    }

    /**
     * Returns false, so the host handles Back, before start and after finish. Otherwise Back does
     * the screen's main action: Next on the explanation screen and No on confirmation. On loading,
     * it jumps to the IP location or ends onboarding. It returns true for every other fragment
     * too.
     */
    fun onBackPressed(): Boolean {
        if (!started || finished) return false
        var fragment = activity.currentFragment as BaseFragment
        AppLog.info("LocationOnboardingController", "onBackPressed: ${fragment.logTag}")
        if (fragment is ExplanationFragment) {
            onExplanationNext()
        }
        else if (fragment is ConfirmationFragment) {
            onConfirmationNo()
        } else if (fragment is LoadingFragment) {
            if (ipLocation != null) {
                continueWithIpLocation()
            } else {
                finish()
            }
        }
        return true
    }

    /**
     * Accepting stores the IP location and turns geo-location off in the model. finish runs even
     * when ipLocation is null.
     */
    fun onConfirmationOk() {
        AppLog.info("LocationOnboardingController", "onConfirmationOk")
        ipLocation?.let {
            locationModel.setGeoLocationEnabled(false)
            locationModel.setLocation(it)
            locationModel.apply()
        }
        finish()

    }

    /**
     * Declining leaves the model unchanged and only ends onboarding.
     */
    fun onConfirmationNo() {
        AppLog.info("LocationOnboardingController", "onConfirmationNoK")
        finish()
    }
}
