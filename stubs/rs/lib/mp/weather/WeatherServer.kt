// Local replacement of the weather server: the current conditions come from a JSON data file that a
// try can edit. The file is the one named by the system property "weather.file", else the
// shipped default (weather/current.json on the classpath).
package rs.lib.mp.weather

import java.io.File
import org.json.JSONObject

/** Current conditions: temperature in °C, clouds, precipitation ("none", "rain", "snow"), wind in m/s, storm. */
class CurrentWeather(
    val temperature: Float,
    val clouds: String,
    val precipitation: String,
    val wind: Float,
    val storm: Boolean
) {
    val isRaining: Boolean
        get() = precipitation == "rain"
    val isSnowing: Boolean
        get() = precipitation == "snow"
}

object WeatherServer {
    fun current(): CurrentWeather {
        val path = System.getProperty("weather.file")
        val text = if (path != null) {
            File(path).readText()
        } else {
            checkNotNull(WeatherServer::class.java.classLoader?.getResource("weather/current.json")).readText()
        }
        val json = JSONObject(text)
        return CurrentWeather(
            json.getDouble("temperature").toFloat(),
            json.getString("clouds"),
            json.getString("precipitation"),
            json.getDouble("wind").toFloat(),
            json.getBoolean("storm")
        )
    }
}
