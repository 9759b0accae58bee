package app.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import appcore.MainController
import character.VillageLandscape
import permissions.PermissionCallback
import rs.core.event.Signal

/**
 * The main screen: hosts the main controller and routes the activity's back presses, permission
 * results and exit to and from it.
 */
class MainFragment : Fragment() {
    private val backSignal = Signal()
    private var controller: AndroidViewController? = null
    private var permissionCallback: PermissionCallback? = null
    private val linkOpener = LinkOpener(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                backSignal.dispatch()
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FrameLayout(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        controller = AndroidViewController(this, view)
        getMainController().openLandscape(VillageLandscape.ID, HashMap())
    }

    override fun onDestroyView() {
        controller?.dispose()
        controller = null
        super.onDestroyView()
    }

    fun getMainController(): MainController = checkNotNull(controller)

    fun getBackSignal(): Signal = backSignal

    fun getLinkOpener(): LinkOpener = linkOpener

    fun applySystemUi(flags: Int) {
        requireActivity().window.decorView.systemUiVisibility = flags
    }

    fun askPermissions(permissions: Array<String>, callback: PermissionCallback) {
        permissionCallback = callback
        requestPermissions(permissions, PERMISSION_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val callback = permissionCallback ?: return
        permissionCallback = null
        callback.onResult(grantResults)
    }

    fun exitApp() {
        requireActivity().finish()
    }

    companion object {
        private const val PERMISSION_REQUEST = 1
    }
}
