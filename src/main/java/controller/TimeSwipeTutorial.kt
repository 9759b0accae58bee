package controller

import android.content.Context
import android.widget.Toast

/**
 * Tells the user that a horizontal swipe moves the landscape's time.
 */
class TimeSwipeTutorial(private val context: Context) {

    /**
     * Each call shows a new long toast; nothing here limits repeats.
     */
    fun show() {
        Toast.makeText(context, "Swipe left or right to change the time", Toast.LENGTH_LONG).show()
    }
}
