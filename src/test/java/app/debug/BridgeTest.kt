/*
 * Checks that the main controller reaches the activity through its fragment. System UI flags land
 * on the decor view, a permission result comes back to its callback, back press finishes the
 * activity, and a close request after dispose leaves the activity running.
 */
package app.debug

import android.content.pm.PackageManager
import android.view.View
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.MainActivity

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val activity = launch.startWithHome()
    private val controller = (activity.currentFragment as MainFragment).getMainController()

    @Test
    fun systemUiPermissionsAndBackGoThroughTheFragment() {
        controller.onSystemUiChange(View.SYSTEM_UI_FLAG_FULLSCREEN)
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, activity.window.decorView.systemUiVisibility)
        var granted: IntArray? = null
        // The callback stores the grant array so it can be compared with the result delivered
        // below.
        controller.requestPermissions(arrayOf("android.permission.CAMERA")) { granted = it }
        val request = shadowOf(activity).lastRequestedPermission
        val result = intArrayOf(PackageManager.PERMISSION_GRANTED)
        // The shadow only records the request, so the result is fed back by hand with the recorded
        // request code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, result)
        assertArrayEquals(result, granted)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closeAfterDisposeIsIgnored() {
        controller.dispose()
        controller.onCloseRequested()
        assertFalse(activity.isFinishing)
    }
}
