package tracking

import android.util.Log

/**
 * Reports caught errors to the log.
 */
object ErrorReporter {
    fun logException(e: Throwable) {
        // Logged at error level under the tag ErrorReporter, with the stack trace.
        Log.e("ErrorReporter", e.toString(), e)
    }
}
