package screen

import android.content.res.Resources

/** The screen's metrics. */
object ScreenMetrics {
    /** Pixels per density-independent pixel. */
    fun getDensity(): Float = Resources.getSystem().displayMetrics.density
}
