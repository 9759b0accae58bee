package location.onboarding

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import platform.settings.PlatformSettings
import settings.Strings
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.YoModel
import app.menu.BaseFragment as YoFragment

/**
 * Explains why location access is requested before the system permission dialog is shown.
 */
class ExplanationFragment: YoFragment(){

    init {
        logTag = "ExplanationFragment"
    }
    override fun isContentEnabled(): Boolean {
        return false
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        var root = inflater.inflate(R.layout.location_permission_explanation_fragment, container, false)!!

        val button = root.requireViewById<Button>(R.id.button)
        button.text = Strings.localize("Next")

        // Like the confirmation screen, this view exists only during onboarding, so a missing
        // controller is an error.
        val controller = checkNotNull((getActivity() as MainActivity).getLocationOnboarding())

        fun onNextClicked(v: View){
            controller.onExplanationNext()
        }
        button.setOnClickListener({ v -> onNextClicked(v)})

        val topText = root.requireViewById<TextView>(R.id.top_text)
        topText.text = Strings.localize("Allow YoWindow to access your location")
        val bottomText = root.requireViewById<TextView>(R.id.bottom_text)
        bottomText.text = Strings.localize("Get accurate weather forecast right for your location.")

        val backgroundLocationInfo = root.requireViewById<TextView>(R.id.background_info)
        // Hidden on API 30 and newer, where this notice is not shown in this step.
        backgroundLocationInfo.visibility = if (Build.VERSION.SDK_INT >= 30) View.GONE else View.VISIBLE
        var backgroundText = Strings.localize("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
        // The ads sentence is appended only for free licenses.
        if (YoModel.licenseManager.isFree)
            backgroundText += " " + Strings.localize("This data is also used to support ads.")
        backgroundLocationInfo.text = backgroundText

        updateImageVisibility(root)

        return root
    }

    private fun updateImageVisibility(root: View) {
        val isPortrait = this.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // The image is hidden only in landscape on compact layouts, where space is short;
        // otherwise it is always shown.
        root.requireViewById<ImageView>(R.id.image).visibility = if (isPortrait || !PlatformSettings.isCompactLayout()) View.VISIBLE else View.GONE
    }

    /**
     * Re-evaluated on rotation because the fragment handles orientation changes without rebuilding
     * its view.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val root = requireView()

        updateImageVisibility(root)
    }

}
