package permissions

import android.app.Activity

/**
 * Asks the activity's runtime permissions and hands each answer to the callback of its request code.
 */
class PermissionManager(private val activity: Activity) {
    private val callbacks = HashMap<Int, PermissionCallback>()

    fun requestPermissions(requestCode: Int, permissions: Array<String>, callback: PermissionCallback) {
        // A new request with the same code replaces the callback still waiting.
        callbacks[requestCode] = callback
        activity.requestPermissions(permissions, requestCode)
    }

    /**
     * Called from the activity's onRequestPermissionsResult.
     */
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        // Each callback runs at most once and is then dropped; an unknown code is ignored.
        callbacks.remove(requestCode)?.onResult(grantResults)
    }
}
