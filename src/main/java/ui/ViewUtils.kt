/*
 * Sets a view's visibility; hidden means GONE, so it takes no layout space.
 */
package ui

import android.view.View

object ViewUtils {
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
