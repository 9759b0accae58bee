package yo.host.worker

import android.content.Context
import android.os.Handler
import android.os.Looper
import platform.AppLog

/**
 * Checks for a new landscape showcase: scheduled to run once after a delay; each run is recorded
 * with its time.
 */
object CheckShowcaseVersionWorker {

    @JvmStatic
    fun schedule(delayMs: Long, context: Context) {
        // The application context is kept so the delayed run holds no activity.
        val appContext = context.applicationContext
        // Runs once, on the main thread, after delayMs; a posted callback does not outlive the
        // process.
        Handler(Looper.getMainLooper()).postDelayed({ doWork(appContext) }, delayMs)
    }

    private fun doWork(context: Context) {
        AppLog.info("CheckShowcaseVersionWorker", "checking the showcase version")
        // apply() writes in the background; lastCheck holds the wall-clock time of the latest run.
        context.getSharedPreferences("showcase", Context.MODE_PRIVATE).edit()
            .putLong("lastCheck", System.currentTimeMillis()).apply()
    }
}
