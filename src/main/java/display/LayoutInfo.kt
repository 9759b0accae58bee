package display

import android.content.res.Configuration
import platform.ContextHolder

/**
 * The screen's layout class: a tablet has at least 600 dp on its short side; a compact layout has
 * less than 480 dp of height.
 */
object LayoutInfo {
    private val configuration: Configuration
        get() = ContextHolder.getInstance().getContext().resources.configuration

    fun isTablet(): Boolean = configuration.smallestScreenWidthDp >= 600

    fun isCompactLayout(): Boolean = configuration.screenHeightDp < 480
}
