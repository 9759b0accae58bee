// Small working replacement of the maker's core library (rs.core): the log functions, all written
// through android.util.Log.
package rs.core

import android.util.Log

private const val TAG = "rs"

fun log(message: String) {
    Log.i(TAG, message)
}

fun p(message: String) {
    Log.d(TAG, message)
}

fun severe(message: String) {
    Log.e(TAG, message)
}

fun mpLog(message: String) {
    Log.d(TAG, message)
}

fun logMessage(tag: String, message: String) {
    Log.i(tag, message)
}
