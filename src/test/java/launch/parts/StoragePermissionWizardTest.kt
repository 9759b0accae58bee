/*
 * Drives StoragePermissionWizard through its dialog and the system folder picker, collecting every
 * WizardResult from its resultEvent. The wizard is tied to a bare Fragment that commitNow has
 * already attached to a plain FragmentActivity before any start. Starting a mode shows an
 * AlertDialog, and its positive button leads to an ACTION_OPEN_DOCUMENT_TREE request. An OK result
 * carrying a tree uri initialises landscape storage and reports OK. Once storage is set up, a
 * second start reports OK again straight away, and cancelling the dialog reports CANCELLED.
 */
package launch.parts

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.menu.ResultLauncher
import app.menu.StoragePermissionWizard
import app.menu.StoragePermissionWizard.WizardResult
import app.menu.WizardMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import yo.app.R
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

@RunWith(RobolectricTestRunner::class)
class StoragePermissionWizardTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val results = ArrayList<WizardResult>()
    private val wizard = Fragment().let {
        // The fragment is added with a tag and no container, so it is attached to the activity but
        // has no view.
        activity.supportFragmentManager.beginTransaction().add(it, "host").commitNow()
        StoragePermissionWizard(it, ResultLauncher()).apply { resultEvent.add { r -> results.add(r) } }
    }

    /**
     * Robolectric records the most recently shown AlertDialog, and each call reads it afresh.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun grantedThroughThePickerThenAlreadyGranted() {
        wizard.start(WizardMode.SAVE_LANDSCAPE)
        // In SAVE_LANDSCAPE mode the remind-me checkbox is hidden.
        assertEquals(View.GONE, dialog().findViewById<CheckBox>(R.id.remind_checkbox)!!.visibility)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The picker request is only recorded on the activity's shadow, so the test answers it by
        // hand below.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://tree/landscapes")))
        assertEquals(listOf(WizardResult.OK), results)
        assertTrue(YoStorage.landscapeStorage.isInitialized)
        // With storage already initialised, RESTORATION adds OK at once, without any further
        // dialog clicks.
        wizard.start(WizardMode.RESTORATION)
        assertEquals(listOf(WizardResult.OK, WizardResult.OK), results)
    }

    @Test
    fun migrationCancelledWithRemindMeLaterUnchecked() {
        wizard.start(WizardMode.MIGRATION)
        val box = dialog().findViewById<CheckBox>(R.id.remind_checkbox)!!
        // In MIGRATION mode the checkbox is shown and ticked, and the click below unticks it.
        assertTrue(box.isShown && box.isChecked)
        box.performClick()
        dialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        // Unticking and then cancelling leaves isShowAgain false, with CANCELLED as the only
        // result.
        assertFalse(wizard.isShowAgain)
        assertEquals(listOf(WizardResult.CANCELLED), results)
    }
}
