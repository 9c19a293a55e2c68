/*
 * Builds a high-priority, alarm-category notification for one alarm. Its content intent and its
 * full-screen intent both open AlarmActivity with the alarm as an extra. The constructor creates
 * every PendingIntent up front, so buildNotification only has to register the channel and assemble
 * the builder. Stop and snooze are broadcasts with fixed action strings, handled by whatever
 * receiver listens for them. The stop action is always added and the snooze action only when the
 * alarm enables snooze, so the notification carries one or two actions.
 */
package com.obvetix.radiolikemee.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.obvetix.radiolikemee.R
import com.obvetix.radiolikemee.commons.IconProvider
import com.obvetix.radiolikemee.commons.alarm.AlarmHelper
import com.obvetix.radiolikemee.model.Alarm
import com.obvetix.radiolikemee.ui.screens.alarm.AlarmActivity
import com.obvetix.radiolikemee.util.PendingIntentCompat

/**
 * Notification builder based on the wake up alarm
 */
class AlarmNotificationBuilder(private val context: Context, private val alarm: Alarm) {


    private val activityIntent: PendingIntent
    private val stopIntent: PendingIntent
    private val snoozeIntent: PendingIntent

    private val fullScreenPendingIntent: PendingIntent?
    private val alarmIntent: Intent

    /**
     * Each PendingIntent gets its own request code (1 to 4). The two activity intents are equal
     * under Intent.filterEquals, since extras are not compared, so with one shared code they would
     * resolve to the same PendingIntent. FLAG_UPDATE_CURRENT writes this alarm's extra into an
     * existing matching PendingIntent.
     */
    init {
        val flags: Int = PendingIntentCompat.FLAG_IMMUTABLE
        var intent = Intent(context, AlarmActivity::class.java)
        intent.putExtra(AlarmActivity.ARG_ALARM, alarm)
        activityIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT or flags)
        stopIntent =
            PendingIntent.getBroadcast(
                context, 2,
                Intent("com.obvetix.radiolikemee.notification.ACTION_STOP"),
                PendingIntent.FLAG_UPDATE_CURRENT or flags
            )
        snoozeIntent = PendingIntent.getBroadcast(
            context,
            3,
            Intent("com.obvetix.radiolikemee.notification.ACTION_SNOOZE"),
            PendingIntent.FLAG_UPDATE_CURRENT or flags
        )

        intent = Intent(context, AlarmActivity::class.java)
        intent.putExtra(AlarmActivity.ARG_ALARM, alarm)
        alarmIntent = intent

        fullScreenPendingIntent =
            PendingIntent.getActivity(context, 4, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT or flags)
    }

    /**
     * Runs on every build. Creating a channel whose id already exists does not raise its
     * importance, so IMPORTANCE_HIGH only applies when the channel is first created.
     */
    private fun createNotificationChannel() {
        val name = context.getString(R.string.app_name)
        val channel = NotificationChannel("alarm_trigger_channel", name, NotificationManager.IMPORTANCE_HIGH)
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    fun buildNotification(): Notification {
        createNotificationChannel()
        val messageTemplate = context.getString(R.string.alarm_trigger_notification_message)
        val appName = context.getString(R.string.app_name)
        // Replaces every {{app}} placeholder in the message template with the app name, matching
        // case-sensitively.
        val message = messageTemplate.replace("{{app}}", appName, false)
        var builder: NotificationCompat.Builder = NotificationCompat.Builder(context, "alarm_trigger_channel")
            .setSmallIcon(IconProvider.getNotificationIcon())
            .setContentIntent(activityIntent)
            .setContentTitle(AlarmHelper.getAlarmTitle(context, alarm))
            .setContentText(message)
            .addAction(
                R.drawable.close_drawable,
                context.getString(R.string.alarm_trigger_notification_stop),
                stopIntent
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setFullScreenIntent(fullScreenPendingIntent, true)
        if (alarm.isSnoozeEnabled) {
            builder =
                builder.addAction(
                    R.drawable.bell_active_drawable,
                    context.getString(R.string.alarm_trigger_notification_snooze),
                    snoozeIntent
                )
        }
        return builder.build()
    }
}
