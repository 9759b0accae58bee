/*
 * Connects a MainController to a MainFragment. While the controller lives, the fragment's back
 * signal drives navigator.back(), and system UI changes, permission requests and close requests
 * are forwarded to the fragment.
 */
package app.debug

import android.view.View
import appcore.MainController
import permissions.PermissionCallback

class AndroidViewController(fragment: MainFragment, androidView: View) : MainController(
    fragment.requireActivity(), androidView, "app") {
    /**
     * Kept in a field so that dispose removes the same lambda instance that init added.
     */
    private val backCallback: () -> Unit = {
        navigator.back()
    }

    init {
        addBackCallback(fragment)
        fragment.getBackSignal().add(backCallback)
    }

    override fun onSystemUiChange(i: Int) {
        (getFragment() as MainFragment).applySystemUi(i)
    }

    override fun dispose() {
        (getFragment() as MainFragment).getBackSignal().remove(backCallback)
        super.dispose()
    }

    override fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) {
        (getFragment() as MainFragment).askPermissions(permissions, callback)
    }

    override fun onCloseRequested() {
        // A close request after disposal does nothing, so exitApp is never reached from a disposed
        // controller.
        if (isDisposed()) return
        (getFragment() as MainFragment).exitApp()
    }

}
