/*
 * Lists the fine and coarse location permissions and tests whether either one is granted.
 */
package platform.util

import android.Manifest
import android.content.pm.PackageManager
import app.host.HostApplication

/**
 * The location permissions the app asks for.
 */
object LocationPermissions {
    fun permissions(): Array<String> = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Either permission counts, so coarse-only access passes.
     */
    fun hasPermission(): Boolean = permissions().any { HostApplication.instance.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * An empty results array gives false.
     */
    fun isGranted(result: IntArray): Boolean = result.any { it == PackageManager.PERMISSION_GRANTED }
}
