/*
 * Holds what every screen controller shares: the activity, its view and name, a navigator, a
 * main-looper thread controller, a renderer and the swipe tutorial. Subclasses handle system UI
 * changes, permission requests and close requests, and Navigator.back calls onCloseRequested.
 */
package controller

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import permissions.PermissionCallback
import rs.lib.mp.pixi.Renderer

/**
 * A controller of one Android view: its fragment, navigation, thread and disposal.
 */
abstract class BaseController(
    private val activity: FragmentActivity,
    val androidView: View,
    val name: String
) {
    val navigator = Navigator(this)
    private var fragment: Fragment? = null
    private var disposed = false
    private val threadController = ThreadController()
    private val renderer = Renderer()
    private val timeSwipeTutorial = TimeSwipeTutorial(activity)

    /**
     * Binds the fragment whose back presses reach this controller.
     */
    fun addBackCallback(fragment: Fragment) {
        this.fragment = fragment
    }

    /**
     * Throws IllegalStateException until addBackCallback has bound a fragment.
     */
    fun getFragment(): Fragment = checkNotNull(fragment)

    fun getActivity(): Activity = activity

    fun isDisposed(): Boolean = disposed

    fun getThreadController(): ThreadController = threadController

    fun getRenderer(): Renderer = renderer

    fun getTimeSwipeTutorial(): TimeSwipeTutorial = timeSwipeTutorial

    abstract fun onSystemUiChange(i: Int)

    abstract fun requestPermissions(permissions: Array<String>, callback: PermissionCallback)

    abstract fun onCloseRequested()

    open fun dispose() {
        // An override that skips super leaves isDisposed false and the renderer undisposed.
        disposed = true
        renderer.dispose()
    }
}
