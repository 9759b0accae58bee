package appcore

import android.view.View
import androidx.fragment.app.FragmentActivity
import character.VillageLandscape
import controller.BaseController
import guide.AndroidGuideController
import java.util.HashMap
import landscape.LandscapeView
import rs.core.log

/**
 * The app's main controller: the main screen's guide and landscape.
 */
abstract class MainController(activity: FragmentActivity, androidView: View, name: String) :
    BaseController(activity, androidView, name) {
    private val guideController = AndroidGuideController()
    private var landscape: VillageLandscape? = null

    fun getGuideController(): AndroidGuideController = guideController

    fun getLandscape(): VillageLandscape? = landscape

    /**
     * Opens a landscape by its id in place of the one shown. The village (VillageLandscape.ID) is
     * the landscape whose code is here; it opens with its hills backdrop, and taps on the main view
     * reach it. Other ids are not available and leave the shown landscape.
     */
    open fun openLandscape(url: String, options: HashMap<String, Any>) {
        // Only the village id opens. Any other id is logged, and the shown landscape stays
        // untouched.
        if (url != VillageLandscape.ID) {
            log("landscape not available: $url")
            return
        }
        // The old landscape is disposed before the new one takes its place.
        landscape?.dispose()
        val view = LandscapeView(getRenderer(), VillageLandscape.ASSETS_PATH)
        // This replaces any earlier touch listener, so taps reach only the newest view.
        androidView.setOnTouchListener { _, e -> view.onTouch(e) }
        val village = VillageLandscape(view)
        landscape = village
        log("landscape opened: ${VillageLandscape.ID}, backdrop ${village.backdrop.name} with ${village.backdrop.children.size} hills")
    }

    override fun dispose() {
        landscape?.dispose()
        // After this, getLandscape returns null, and a second dispose finds nothing to dispose.
        landscape = null
        super.dispose()
    }
}
