/*
 * Walks the location onboarding that MainActivity opens with when no home is set, across its
 * explanation, permission, loading and confirmation screens. answerPermission presses the
 * explanation's button, checks that the permission request used code 22 and answers it, granting
 * fine location on the app's shadow first when allowed. A granted permission plus a simulated GPS
 * fix sets the home id with geolocation on. A denial leads to a confirmation screen whose right
 * button accepts the offered place with geolocation off. Pressing back on each screen ends on
 * MainFragment with no home.
 */
package location.onboarding

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.debug.MainFragment
import app.host.HostApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import yo.activity.MainActivity
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class LocationOnboardingTest {
    private val app = HostApplication.instance
    private val manager = app.getLocations().getManager()
    /**
     * JUnit creates a new instance for each test, so every test starts from a freshly built
     * activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Next on the explanation, then the answer to the permission request (code 22). */
    private fun answerPermission(granted: Boolean) {
        assertTrue(activity.currentFragment is ExplanationFragment)
        activity.requireViewById<Button>(R.id.button).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(22, request.requestCode)
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Two result entries carrying the same value are sent back with the requested permissions
        // passed through unchanged.
        activity.onRequestPermissionsResult(22, request.requestedPermissions, intArrayOf(result, result))
        idle()
    }

    @Test
    fun grantedPermissionAndGpsChooseThePlace() {
        answerPermission(true)
        assertTrue(activity.currentFragment is LoadingFragment)
        val position = Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.86; longitude = 2.35 }
        // The fix is fed to the location manager's shadow, and the idle that follows lets the app
        // receive it and settle the home.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(position)
        idle()
        assertEquals("gn:2988507", manager.getHomeId())
        assertTrue(manager.isGeoLocationEnabled)
        assertTrue(activity.currentFragment is MainFragment)
    }

    @Test
    fun deniedPermissionConfirmsTheIpPlaceWithYes() {
        // Pending startup work is drained before the first answer.
        idle()
        answerPermission(false)
        assertEquals("New York", activity.requireViewById<TextView>(R.id.top_text).text)
        activity.requireViewById<Button>(R.id.right_button).performClick()
        assertEquals("gn:5128581", manager.getHomeId())
        assertFalse(manager.isGeoLocationEnabled)
        assertTrue(activity.currentFragment is MainFragment)
    }

    @Test
    fun backOnEachScreen() {
        idle()
        activity.onBackPressed()
        // Back on the explanation screen still leads to the permission request with code 22.
        assertEquals(22, shadowOf(activity).lastRequestedPermission.requestCode)
        answerPermission(true)
        val service = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // While loading, a location update listener is registered; back moves to confirmation and
        // leaves no listeners.
        assertFalse(service.locationUpdateListeners.isEmpty())
        activity.onBackPressed()
        assertTrue(activity.currentFragment is ConfirmationFragment)
        assertTrue(service.locationUpdateListeners.isEmpty())
        activity.onBackPressed()
        // Back on confirmation ends onboarding with no home chosen, showing MainFragment.
        assertNull(manager.getHomeId())
        assertTrue(activity.currentFragment is MainFragment)
        ((activity.currentFragment as MainFragment).requireView() as ViewGroup).getChildAt(0).performClick()
        // Clicking the first child of MainFragment's view must then leave no popup menu shown.
        assertNull(ShadowPopupMenu.getLatestPopupMenu())
    }
}
