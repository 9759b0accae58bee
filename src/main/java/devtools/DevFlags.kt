package devtools

import platform.BuildFlags

/**
 * Developer switches: the developer tests run only when enabled, as in a debug build.
 */
object DevFlags {
    /**
     * Starts from the build flag but can be switched at runtime.
     */
    var enabled = BuildFlags.debug
}
