package platform.threads

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/**
 * The app's threads: work is posted to the Android main looper.
 */
object Threads {
    /** The main thread: runs posted work now-ish, or after a delay in ms. */
    class MainThread : Executor {
        private val handler = Handler(Looper.getMainLooper())

        fun post(block: () -> Unit) {
            // Runs on a later turn of the main looper, even when called from the main thread.
            handler.post(block)
        }

        fun schedule(block: () -> Unit, delay: Long) {
            handler.postDelayed(block, delay)
        }

        override fun execute(command: Runnable) {
            handler.post(command)
        }
    }

    /**
     * Built on first use. The handler binds to the main looper whichever thread builds it.
     */
    private val main by lazy { MainThread() }

    fun main(): MainThread = main
}
