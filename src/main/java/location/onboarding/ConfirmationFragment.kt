package location.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import location.model.LocationInfos
import settings.Strings
import yo.activity.MainActivity
import yo.app.R
import app.menu.BaseFragment as YoFragment

/**
 * Confirmation step that asks the user to accept the IP-detected location; both buttons end
 * onboarding through the controller.
 */
class ConfirmationFragment : YoFragment() {
    init {
        logTag = "ConfirmationFragment"
    }

    override fun isContentEnabled(): Boolean {
        return false
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.ip_location_confirmation_fragment, container, false)!!

        val activity = activity as MainActivity
        // The fragment is only valid while onboarding runs, so a missing controller is treated as
        // an error rather than an empty screen.
        val controller = checkNotNull(activity.getLocationOnboarding())

        fun onOkClicked(v: View) {
            controller.onConfirmationOk()
        }

        fun onNoClicked(v: View) {
            controller.onConfirmationNo()
        }

        var rightButton = root.requireViewById<Button>(R.id.right_button)
        rightButton.setActivated(true)
        rightButton.text = Strings.localize("Yes")
        rightButton.setOnClickListener({ v -> onOkClicked(v) })

        var leftButton = root.requireViewById<Button>(R.id.left_button)
        leftButton.text = Strings.localize("No")
        leftButton.setOnClickListener({ v -> onNoClicked(v) })

        var topText = root.requireViewById<TextView>(R.id.top_text)
        // Shown only after the controller has an IP location, so a null here means the fragment
        // was created out of order.
        val locationInfo = controller.getIpLocation()?: throw NullPointerException("ipLocationInfo is null")
        topText.text = LocationInfos.get(locationInfo.getResolvedId()).getName()
        var bottomText = root.requireViewById<TextView>(R.id.bottom_text)
        bottomText.text = Strings.localize("Is this your location?")

        return root
    }
}
