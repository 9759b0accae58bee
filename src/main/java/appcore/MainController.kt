package appcore

import android.view.View
import androidx.fragment.app.FragmentActivity
import controller.BaseController
import guide.AndroidGuideController
import java.util.HashMap

/**
 * The app's main controller: the main screen's guide and landscape.
 */
abstract class MainController(activity: FragmentActivity, androidView: View, name: String) :
    BaseController(activity, androidView, name) {
    private val guideController = AndroidGuideController()

    fun getGuideController(): AndroidGuideController = guideController

    open fun openLandscape(url: String, options: HashMap<String, Any>) {
    }
}
