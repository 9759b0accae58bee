package app.menu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.menu.ReadyHost
import app.menu.ReadyHost as CharacterController
import rs.core.event.Event
import platform.AppLog

abstract class BaseFragment : Fragment() {
    var logTag: String? = javaClass.simpleName
    private var showOptionsMenu = false
    @JvmField
    var attachEvent = Event<BaseFragment>()
    @JvmField
    var detachEvent = Event<BaseFragment>()
    private var hostReady = false

    private var enabled = true

    /**
     * Disabled by default.
     */
    open val isFullScreen: Boolean
        get() = false

    open fun isContentEnabled(): Boolean = true

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Per-lifecycle logging is off unless the shared debugLogging switch is set.
        if (debugLogging) {
            AppLog.d(logTag, "onAttach")
        }
        attachEvent.dispatch(this)
    }

    protected fun finishWithResult(resultCode: Int, data: Intent?) {
        val activity = requireActivity()
        activity.setResult(resultCode, data)
        activity.finish()
    }

    protected fun getActivityIntent(): Intent {
        return requireActivity().getIntent()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (debugLogging) {
            AppLog.d(logTag, "onCreate")
        }
        // Readiness is captured once at creation; later views and onDestroy use this value, not a
        // fresh check.
        hostReady = isHostReady()
        // onReady runs at creation and only if the host is ready then.
        if (hostReady) {
            onReady()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (debugLogging) {
            AppLog.d(logTag, "onCreateView: myIsReady=%b", hostReady)
        }
        // Without a ready host no view is created and the options-menu flag is not applied.
        return if (hostReady) {
            setHasOptionsMenu(showOptionsMenu)
            createContentView(inflater, container, savedInstanceState)
        } else null
    }

    abstract fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?

    override fun onDestroy() {
        if (debugLogging) {
            AppLog.d(logTag, "onDestroy: myIsReady=%b", hostReady)
        }
        // Attach listeners are dropped on destroy; detach listeners are dropped on detach after
        // their final dispatch.
        attachEvent.clear()
        super.onDestroy()
    }

    override fun onDetach() {
        detachEvent.dispatch(this)
        detachEvent.clear()
        super.onDetach()
    }

    override fun onPause() {
        if (debugLogging) {
            AppLog.d(logTag, "onPause")
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (debugLogging) {
            AppLog.d(logTag, "onResume")
        }
    }

    override fun onStart() {
        super.onStart()
        if (debugLogging) {
            AppLog.d(logTag, "onStart")
        }
    }

    override fun onStop() {
        if (debugLogging) {
            AppLog.d(logTag, "onStop")
        }
        super.onStop()
    }

    protected fun refreshOptionsMenu() {
        requireActivity().invalidateOptionsMenu()
    }

    private fun isHostReady(): Boolean {
        val activity = requireActivity()
        // ReadyHost is checked before CharacterController, so an activity that is both answers
        // through ReadyHost; any other activity counts as ready.
        if (activity is ReadyHost) {
            return (activity as ReadyHost).isReady
        }
        if (activity is CharacterController) {
            return (activity as CharacterController).isReady()
        }
        return true
    }

    open fun onReady() {}

    /**
     * Must be set before onCreateView, since the flag is applied only when the view is built.
     */
    fun setShowOptionsMenu(value: Boolean) {
        showOptionsMenu = value
    }

    protected fun findView(id: Int): View? {
        return requireActivity().findViewById(id)
    }

    protected fun setActivityTitle(title: String?) {
        requireActivity().setTitle(title)
    }

    companion object {
        @JvmField
        var debugLogging = false
    }
}
