package diagnostics

/**
 * Checks that report a failure to Diagnostics and do not throw.
 */
object Asserts {
    fun check(value: Any?, message: String) {
        // Only null fails the check, so false, zero or an empty string pass.
        if (value == null) Diagnostics.report(message)
    }
}
