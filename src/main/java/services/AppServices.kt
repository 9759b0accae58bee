/*
 * Global access to the host application, its locations, and the rain (id 1) and temperature-leap
 * (id 2) notifications.
 */
package services

import android.content.Context
import app.host.HostApplication
import notification.WeatherNotifications

/**
 * The app's services, reached from anywhere.
 */
object AppServices {
    /**
     * Lazy, so the application is first read when this notification is first requested.
     */
    private val rain by lazy {
        WeatherNotifications(getContext(), 1, "Rain", "Rain is expected soon")
    }
    private val temperatureLeap by lazy {
        WeatherNotifications(getContext(), 2, "Temperature", "A sharp change of temperature is expected")
    }

    fun getLocations() = HostApplication.instance.getLocations()

    fun getContext(): Context = HostApplication.instance

    fun getRainNotifications(): WeatherNotifications = rain

    fun getTemperatureLeapNotifications(): WeatherNotifications = temperatureLeap
}
