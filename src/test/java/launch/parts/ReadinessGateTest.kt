/*
 * Checks that fragments built on BaseFragment and BaseDialogFragment hold back until their
 * activity, acting as a ReadyHost, reports ready. Host is a FragmentActivity whose isReady returns
 * a flag the test flips; Content counts onReady calls, and Message builds a plain AlertDialog. A
 * fragment added while the flag is false gets no view, and a dialog shown then is not added. A
 * fragment added after the flag turns true gets its view and one onReady call, and a dialog shown
 * then is showing. The earlier content still counts no onReady calls at the end.
 */
package launch.parts

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.menu.BaseDialogFragment
import app.menu.BaseFragment
import app.menu.ReadyHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReadinessGateTest {
    class Host : FragmentActivity(), ReadyHost {
        var ready = false
        override fun isReady() = ready
    }

    class Content : BaseFragment() {
        var readyCalls = 0
        override fun onReady() { readyCalls++ }
        override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = View(requireContext())
    }

    class Message : BaseDialogFragment() {
        override fun createDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext()).setMessage("ready").create()
    }

    /**
     * commitNow applies the add at once, placing the fragment in the activity's content container
     * before the next line runs.
     */
    private fun Host.add(fragment: Fragment) = supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

    @Test
    fun contentWaitsForAReadyHost() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val early = Content().also { host.add(it) }
        val earlyDialog = Message().also { it.show(host.supportFragmentManager, "early") }
        // Idling the main looper lets posted work, such as the dialog's show transaction, run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(early.view)
        assertFalse(earlyDialog.isAdded)
        host.ready = true
        val late = Content().also { host.add(it) }
        val lateDialog = Message().also { it.show(host.supportFragmentManager, "late") }
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(late.view)
        // The early content stays at 0 calls, so turning the flag on does not by itself call
        // onReady on fragments added earlier.
        assertEquals(listOf(0, 1), listOf(early.readyCalls, late.readyCalls))
        assertTrue(lateDialog.dialog is AlertDialog && lateDialog.dialog!!.isShowing)
    }
}
