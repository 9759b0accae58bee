package display

import platform.settings.PlatformSettings

/**
 * The screen's layout class: a compact (phone-sized) screen, or a tablet.
 */
object LayoutInfo {
    /**
     * Always the opposite of isCompactLayout, so every screen is one or the other.
     */
    fun isTablet(): Boolean = !PlatformSettings.isCompactLayout()

    fun isCompactLayout(): Boolean = PlatformSettings.isCompactLayout()
}
