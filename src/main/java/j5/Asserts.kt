package j5

import v5.Diagnostics

/**
 * Checks that report a failure to Diagnostics and do not throw.
 */
object Asserts {
    fun check(value: Any?, message: String) {
        if (value == null) Diagnostics.report(message)
    }
}
