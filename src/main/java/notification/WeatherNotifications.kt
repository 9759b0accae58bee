/*
 * Posts one fixed notification, with the id, title and text given at construction, through the
 * system NotificationManager. On API 26 and later it first creates the "weather" channel, which
 * the builder must name. Older systems use the builder without a channel.
 */
package notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * A weather notification of one kind (rain, temperature leap), shown in the system's notification
 * area.
 */
class WeatherNotifications(
    private val context: Context,
    private val id: Int,
    private val title: String,
    private val text: String
) {

    fun showNotification() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Weather", NotificationManager.IMPORTANCE_DEFAULT))
            Notification.Builder(context, CHANNEL)
        } else {
            Notification.Builder(context)
        }
        val notification = builder.setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .build()
        // Posting again with the same id replaces the notification already shown instead of adding
        // a second one.
        manager.notify(id, notification)
    }

    companion object {
        private const val CHANNEL = "weather"
    }
}
