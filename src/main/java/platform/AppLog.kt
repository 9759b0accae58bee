/*
 * Writes info and debug messages to android.util.Log under a given tag or the default "app" tag.
 */
package platform

import android.util.Log

/**
 * The app's logger; everything is written through android.util.Log.
 */
object AppLog {
    private const val TAG = "app"

    /**
     * With no arguments the text is left as it is, so a literal percent sign in it cannot make
     * String.format throw.
     */
    private fun format(format: String, args: Array<out Any?>): String = if (args.isEmpty()) format else String.format(format, *args)

    fun log(message: String) {
        Log.i(TAG, message)
    }

    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun infoFormat(tag: String, format: String, vararg args: Any?) {
        Log.i(tag, format(format, args))
    }

    fun d(tag: String?, format: String, vararg args: Any?) {
        Log.d(tag ?: TAG, format(format, args))
    }

    fun debugFormat(tag: String, format: String, vararg args: Any?) {
        Log.d(tag, format(format, args))
    }
}
