package yo.lib.mp.model.radar

import location.LocationInfo
import settings.Strings

/**
 * The weather radar: its menu entry for a location.
 */
object YoRadar {
    /**
     * Always true; none of these three looks at the location.
     */
    fun isRadarAvailable(info: LocationInfo): Boolean = true

    fun findRadarLabel(info: LocationInfo): String = Strings.localize("Radar")

    fun findRadarIconId(info: LocationInfo): String = "radar"
}
