package landscape

import app.host.HostApplication
import java.util.Calendar
import java.util.TimeZone
import moment.Moment
import rs.core.event.Signal
import rs.lib.mp.pixi.Ticker
import rs.lib.mp.weather.CurrentWeather
import rs.lib.mp.weather.WeatherServer

/**
 * What a landscape's parts share: the ticker, the light, the colour filter, the season of the
 * moment's date, day or night, and the current weather.
 */
class LandscapeContext(val ticker: Ticker) {
    class Light {
        val ambient = Ambient()
    }

    class Ambient {
        /**
         * Full intensity (1.0) until it is set.
         */
        private var level = 1.0

        fun getIntensity(): Double = level

        fun setIntensity(intensity: Double) {
            level = intensity
        }
    }

    class ColorFilter {
        /**
         * -1 means no filter, and applyLight skips tinting for any negative value.
         */
        private var value = -1

        /** The filter colour (0xRRGGBB), or -1 for none. */
        fun getColor(): Int = value

        fun setColor(color: Int) {
            value = color
        }
    }

    class Season(val name: String)

    class Lighting(val isNight: Boolean)

    val light = Light()
    val colorFilter = ColorFilter()
    // The app's moment (a launch intent's date and time set it), so the season is the moment's.
    val moment: Moment = HostApplication.instance.model.momentModel.moment
    /**
     * The calendar is in UTC so it adds no zone offset to the value from getLocalTime.
     */
    val season = Season(seasonOf(Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = moment.getLocalTime() }))
    // Night by the moment's local hour, as the season is the moment's
    val lighting = Lighting(time.TimeUtil.hourOf(moment.getLocalTime()).let { it < 6 || it >= 21 })
    /**
     * Read once, when the context is made.
     */
    val weather: CurrentWeather = WeatherServer.current()

    /** Tells its listeners when the weather changes. */
    val onWeatherChange = Signal()

    /** The mode the landscape is shown in; 0 is the app's main screen. */
    var mode = 0

    companion object {
        /** The season of a date (northern hemisphere): winter from December, spring from March... */
        fun seasonOf(date: Calendar): String = when (date.get(Calendar.MONTH)) {
            // Whole months per season. Every month not listed here, September to November, is
            // autumn.
            Calendar.DECEMBER, Calendar.JANUARY, Calendar.FEBRUARY -> "winter"
            Calendar.MARCH, Calendar.APRIL, Calendar.MAY -> "spring"
            Calendar.JUNE, Calendar.JULY, Calendar.AUGUST -> "summer"
            else -> "autumn"
        }
    }
}
