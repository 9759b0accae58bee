package analytics

import android.os.Bundle
import android.util.Log

/**
 * App events, written to the log.
 */
object Analytics {
    fun logEvent(name: String, params: Bundle?) {
        // Without params only the name is logged; otherwise the bundle's string form follows it.
        Log.i("Analytics", if (params == null) name else "$name $params")
    }
}
