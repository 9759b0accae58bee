package controller

import android.os.Handler
import android.os.Looper

/**
 * The controller's thread: blocks posted here run later on the main looper, in order.
 */
class ThreadController {
    /**
     * Bound to the main looper, so posted blocks run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun post(block: () -> Unit) {
        handler.post(block)
    }
}
