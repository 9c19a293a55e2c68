/*
 * Builds and posts one push notification per call on the "push" channel, creating that channel
 * first each time. The optional image is downloaded synchronously. If it decodes, it becomes both
 * the large icon and the big picture. Each notification takes a new id from a counter shared by
 * all instances. That id also serves as the PendingIntent request code, which keeps the tap
 * intents of separate notifications apart.
 */
package com.obvetix.radiolikemee.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.obvetix.radiolikemee.MainActivity
import com.obvetix.radiolikemee.R
import com.obvetix.radiolikemee.commons.IconProvider
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

/**
 * Posts push notifications. A tap opens the deeplink, else the link, else the app. Blocking while
 * the image loads: call it off the main thread.
 */
class NotificationsHandler(private val context: Context) {

    fun showNotification(title: String?, message: String?, deeplink: String?, link: String?, imageUrl: String?) {
        val manager = NotificationManagerCompat.from(context)
        // Creating a channel that already exists keeps the user's settings and only updates its
        // name, so this can run on every call.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.push_notification_channel)).build()
        )
        val target = deeplink ?: link
        // Only null falls through to the next choice; an empty string is still used as the target.
        val intent = if (target != null) Intent(Intent.ACTION_VIEW, Uri.parse(target))
        else Intent(context, MainActivity::class.java)
        // Because the id is also the request code, a later notification cannot return or replace
        // the PendingIntent of an earlier one.
        val id = ids.incrementAndGet()
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(IconProvider.getNotificationIcon())
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE))
        // A bad URL, a failed connection or a read error yields null, as does data that
        // decodeStream cannot decode; the notification is then posted without a picture.
        imageUrl?.let { url ->
            runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
        }?.let {
            builder.setLargeIcon(it).setStyle(NotificationCompat.BigPictureStyle().bigPicture(it))
        }
        manager.notify(id, builder.build())
    }

    companion object {
        private const val CHANNEL_ID = "push"
        /**
         * Seeded from the clock so that ids differ from those of an earlier process; toInt keeps
         * the low 32 bits, which may be negative.
         */
        private val ids = AtomicInteger(System.currentTimeMillis().toInt())
    }
}
