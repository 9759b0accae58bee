package app.menu

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.menu.ReadyHost as CharacterController
import platform.AppLog

/**
 * Subclasses supply the real dialog through createDialog, which is only called once the hosting
 * activity reports ready.
 */
abstract class BaseDialogFragment : DialogFragment() {
    private val logTag = javaClass.simpleName

    protected abstract fun createDialog(savedInstanceState: Bundle?): Dialog

    private fun isActivityReady(): Boolean {
        val activity = activity ?: return false
        if (activity is CharacterController) {
            return (activity as CharacterController).isReady()
        }
        return true
    }

    /**
     * Falls back to the default dialog while the activity is not ready.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val isReady = isActivityReady()
        AppLog.d(logTag, "onCreateDialog: ready=$isReady")
        if (!isReady) {
            // Returns the plain default dialog so the fragment can still be restored before the
            // activity can build real content.
            return super.onCreateDialog(savedInstanceState)
        }
        return createDialog(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // Readiness is checked again here because it can change between creation and start.
        if (!isActivityReady()) {
            // Close dialog if the activity is no longer ready.
            dismiss()
        }
    }
}
