/*
 * Leads the user through granting storage access for landscapes. start stores the mode and
 * finishes with OK at once when landscape storage is initialized and extra features are off;
 * otherwise it shows a dialog whose text depends on the mode. Next launches the permission
 * settings intent through the ResultLauncher and registers a listener: a successful result with a
 * data URI initializes landscape storage and finishes with OK, while a failed or URI-less result
 * shows the dialog again. Cancelling the dialog, or calling cancel, finishes with CANCELLED; every
 * outcome reaches callers through resultEvent.
 */
package app.menu

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.fragment.app.Fragment
import platform.BuildFlags
import diagnostics.Asserts
import java.lang.ref.WeakReference
import storage.IntentFactory
import settings.Strings
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.logMessage
import diagnostics.Diagnostics
import yo.app.R
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * The host is held through a WeakReference; once it is gone, launchPermissionRequest and
 * showDialog return without doing anything.
 */
class StoragePermissionWizard constructor(host: Fragment, private val resultController: ResultLauncher) {
    @JvmField
    val resultEvent: Event<WizardResult> = Event<WizardResult>()
    /**
     * Created only in showDialog; calling cancel before a dialog was shown throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dialog: AlertDialog
    /**
     * Starts true, is cleared on an OK finish, and follows the remind checkbox while the dialog is
     * open.
     */
    private var showAgain = true
    private val hostRef: WeakReference<Fragment>
    private lateinit var mode: WizardMode
    private val resultListener: EventListener<ResultLauncher.ResultData> = object : EventListener<ResultLauncher.ResultData> {
        override fun onEvent(value: ResultLauncher.ResultData) {
            // A failed or empty result shows the dialog again, so the user can retry instead of
            // the wizard finishing.
            if (!value.success) {
                showDialog()
                return
            }
            val uri = value.intent?.data
            if (uri == null) {
                showDialog()
                return
            }
            // The URI is stored as a string, and showAgain is cleared before OK is dispatched so
            // listeners read the final value.
            YoStorage.landscapeStorage.initializeWithUri(uri.toString())
            showAgain = false
            finish(WizardResult.OK)
        }
    }

    init {
        hostRef = WeakReference<Fragment>(host)
    }

    private fun buildMessage(mode: WizardMode): StringBuilder {
        return when (mode) {
            WizardMode.SAVE_LANDSCAPE -> {
                val result = StringBuilder()
                result.append(Strings.localize("YoWindow needs an access to the Storage to save the landscape."))
                result.append(" ")
                result.append(Strings.localize("Please grant a permission to access the Storage at the next step."))
                result
            }
            WizardMode.MIGRATION -> {
                val result = StringBuilder()
                result.append(Strings.localize("The landscapes, that you have made, could be lost."))
                result.append(" ")
                result.append(Strings.localize("YoWindow needs an access to the Storage to preserve the landscapes."))
                result.append(" ")
                result.append(Strings.localize("Please grant a permission to access the Storage at the next step."))
                result
            }
            WizardMode.RESTORATION -> {
                val result = StringBuilder()
                result.append(Strings.localize("YoWindow needs an access to the Storage to restore the landscapes."))
                result.append(" ")
                result.append(Strings.localize("Please grant a permission to access the Storage at the next step."))
                result
            }
        }
    }

    /**
     * Only logs and dispatches the result; it does not close the dialog.
     */
    private fun finish(result: WizardResult) {
        logMessage("StoragePermissionWizard", "finish: showAgain=" + this.showAgain + ", result=" + result)
        resultEvent.dispatch(result)
    }

    private fun launchPermissionRequest() {
        // The result listener is added here, so that the launched result reaches it.
        resultController.events.add(resultListener)
        val intent: Intent = IntentFactory.permissionSettings()
        val host = hostRef.get() ?: return
        resultController.launch(host, intent)
    }

    private fun showDialog() {
        val title = Strings.localize("Storage")
        val activity = hostRef.get()?.activity
        // Asserts.check reports a missing activity, and the next line returns without showing
        // anything.
        Asserts.check(activity, "Activity null")
        if (activity == null) {
            return
        }
        val message = buildMessage(this.mode)
        val alertBuilder = AlertDialog.Builder(activity)
        alertBuilder.setMessage(message)
        alertBuilder.setTitle(title)
        alertBuilder.setIcon(R.drawable.app_icon)
        val view = View.inflate(activity, R.layout.storage_permission, null)
        alertBuilder.setView(view)
        val box = view.requireViewById<CheckBox>(R.id.remind_checkbox)
        // The remind checkbox is shown only in MIGRATION mode.
        box.visibility = if ((mode === WizardMode.MIGRATION)) View.VISIBLE else View.GONE
        // The checked state, its listener and its text are set only while showAgain is true;
        // otherwise the box keeps what the layout defines.
        if (this.showAgain) {
            box.isChecked = true
            box.setOnCheckedChangeListener { compoundButton: CompoundButton?, isChecked: Boolean -> onRemindChecked(box, compoundButton, isChecked) }
            box.text = Strings.localize("Remind Me Later")
        }
        alertBuilder.setCancelable(true)
        alertBuilder.setPositiveButton(Strings.localize("Next")) { dialogInterface: DialogInterface?, which: Int -> onNextClicked(dialogInterface, which) }
        // Back press or other cancellation routes to cancel, which dispatches CANCELLED.
        alertBuilder.setOnCancelListener { dialogInterface: DialogInterface -> onDialogCancelled(dialogInterface) }
        this.dialog = alertBuilder.create()
        this.dialog.show()
    }

    private fun onRemindChecked(box: CheckBox, compoundButton: CompoundButton?, isChecked: Boolean) {
        showAgain = box.isChecked
    }

    private fun onNextClicked(dialogInterface: DialogInterface?, which: Int) {
        launchPermissionRequest()
    }

    private fun onDialogCancelled(dialogInterface: DialogInterface) {
        cancel()
    }

    /**
     * Closes the dialog and reports CANCELLED.
     */
    fun cancel() {
        logMessage("StoragePermissionWizard", "cancel")
        dialog.cancel()
        finish(WizardResult.CANCELLED)
    }

    val isShowAgain: Boolean
        get() = this.showAgain

    /**
     * OK carries code 1 and CANCELLED code 2.
     */
    enum class WizardResult(private val code: Int) {
        OK(1),
        CANCELLED(2);

        fun getCode(): Int {
            return code
        }
    }

    fun start(mode: WizardMode) {
        Diagnostics.reset()
        this.mode = mode
        logMessage("StoragePermissionWizard", "start: mode=$mode")
        var permitted: Boolean
        val landscapeStorage = YoStorage.landscapeStorage
        // With extra features on, the dialog is always shown, even when storage is already
        // initialized.
        permitted = !BuildFlags.extraFeatures && landscapeStorage.isInitialized
        if (permitted) {
            logMessage("StoragePermissionWizard", "start: permissions already available")
            showAgain = false
            finish(WizardResult.OK)
            return
        }
        showDialog()
    }
}
