/*
 * Builds an AlertDialog that invites the user to unlock and sends image or button clicks to the
 * store. Callbacks set with setUnlockCallback and setDismissCallback are read at click or dismiss
 * time, so they can be set before or after createDialog. Every dismiss clears both callbacks
 * through reset, so they must be set again before the dialog is reused.
 */
package app.store

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import display.LayoutInfo
import platform.BuildFlags
import platform.AppLog
import yo.app.R
import ui.ViewUtils

class UnlockDialog(private val activity: Activity, private val requestCode: Int) {
    /**
     * Never set to false in this class, so every dismiss clears the callbacks.
     */
    private var resetOnDismiss = true
    private var onUnlockCallback: (() -> Unit)? = null
    private var onDismissCallback: (() -> Unit)? = null

    /**
     * Behaves the same as the unlock button: runs the callback, then launches the store.
     */
    private fun onImageClick(view: View) {
        AppLog.info("UnlockDialog", "image clicked")
        onUnlockCallback?.let { it() }
        launchStore()
    }

    private fun onUnlockClick(view: View) {
        AppLog.info("UnlockDialog", "unlock button clicked")
        onUnlockCallback?.invoke()
        launchStore()
    }

    private fun onDismiss(dialog: DialogInterface) {
        AppLog.info("UnlockDialog", "dismiss")
        onDismissCallback?.invoke()
        if (resetOnDismiss) reset()
    }

    /**
     * Debug builds go straight to the unlimited store page; other builds use openStore with source
     * 1 and this dialog's requestCode.
     */
    private fun launchStore() {
        if (BuildFlags.isDebug)
            StoreNavigator.openUnlimitedStore(activity)
        else
            StoreNavigator.openStore(activity, 1, requestCode)
    }

    fun createDialog(title: CharSequence, message: CharSequence, buttonText: CharSequence, drawable: Drawable? = null): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = LayoutInflater.from(activity)
        val imageLayout = if (LayoutInfo.isTablet()) R.layout.unlockDialogTablet else R.layout.unlockDialog
        val view = inflater.inflate(imageLayout, null, false)
        val isPortrait = activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val imageView = view.requireViewById<ImageView>(R.id.image)
        // The image shows only when a drawable is given and the layout is portrait or not compact;
        // a compact landscape layout hides it even with a drawable.
        val hasImage = drawable != null && (isPortrait || !LayoutInfo.isCompactLayout())
        ViewUtils.setVisible(imageView, hasImage)
        // The click listener is attached whenever a drawable exists, even if the image is hidden.
        if (drawable != null) {
            imageView.setImageDrawable(drawable)
            imageView.setOnClickListener { onImageClick(it) }
        }
        val unlockButton = view.requireViewById<Button>(R.id.unlockButton)
        unlockButton.text = buttonText
        unlockButton.setOnClickListener { onUnlockClick(it) }
        view.requireViewById<TextView>(R.id.title).text = title
        view.requireViewById<TextView>(R.id.message).text = message
        builder.setView(view)
        val dialog = builder.create()
        dialog.setOnDismissListener { onDismiss(it) }
        return dialog
    }

    /**
     * Called on dismiss; clearing both callbacks keeps stale actions from firing on a later use.
     */
    fun reset() {
        onDismissCallback = null
        onUnlockCallback = null
    }

    fun setUnlockCallback(callback: (() -> Unit)?) {
        onUnlockCallback = callback
    }

    fun setDismissCallback(callback: (() -> Unit)?) {
        onDismissCallback = callback
    }
}
