/*
 * Starts an activity for its result by registering a one-shot callback in the host fragment's
 * activity result registry. When the result comes back, it tells the events listeners as
 * ResultData.
 */
package app.menu

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import rs.core.event.Event

/**
 * Starts an activity for its result through the activity result API and tells events the result.
 */
class ResultLauncher {
    /**
     * success is true only for RESULT_OK; intent is the returned data and may be null.
     */
    class ResultData(@JvmField val success: Boolean, @JvmField val intent: Intent?)

    @JvmField
    val events = Event<ResultData>()
    private var count = 0

    fun launch(host: Fragment, intent: Intent) {
        var launcher: ActivityResultLauncher<Intent>? = null
        // count gives each registration its own key (result_launcher_0, result_launcher_1, …), so
        // launches that overlap do not share one.
        launcher = host.requireActivity().activityResultRegistry.register("result_launcher_" + count++, ActivityResultContracts.StartActivityForResult()) {
            // The callback removes its own registration, so each launch reports exactly one
            // result.
            launcher!!.unregister()
            events.dispatch(ResultData(it.resultCode == Activity.RESULT_OK, it.data))
        }
        launcher.launch(intent)
    }
}
