package permissions

/**
 * Receives the grant results of a permission request, one per requested permission.
 */
fun interface PermissionCallback {
    /**
     * Results are in the order the permissions were requested.
     */
    fun onResult(grantResults: IntArray)
}
