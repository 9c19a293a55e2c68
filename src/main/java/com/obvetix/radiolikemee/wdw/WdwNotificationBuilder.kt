/*
 * Gives the WDW service its ongoing notification, built from string resources. On API 26 and later
 * a notification needs an existing channel, so build creates the low-importance WDW channel each
 * time before building on it.
 */
package com.obvetix.radiolikemee.wdw

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.obvetix.radiolikemee.R

/**
 * Once created on a device, a channel keeps its id, so a new id would add a second channel.
 */
private const val WDW_CHANNEL_ID = "wdw_channel"

/**
 * The foreground notification of the WDW service.
 */
class WdwNotificationBuilder(private val context: Context) {

    fun build(): Notification {
        // Low importance: the notification appears without sound.
        val channel = NotificationChannelCompat.Builder(WDW_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
            .setName(context.getString(R.string.wdw_notification_channel))
            .build()
        NotificationManagerCompat.from(context).createNotificationChannel(channel)
        return NotificationCompat.Builder(context, WDW_CHANNEL_ID)
            .setSmallIcon(R.drawable.wdw_notification_icon)
            .setContentTitle(context.getString(R.string.wdw_notification_title))
            .setContentText(context.getString(R.string.wdw_notification_text))
            .setOngoing(true)
            .build()
    }
}
