package com.obvetix.radiolikemee.messenger

import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.obvetix.radiolikemee.notification.NotificationsHandler

/**
 * Messenger pushes carry the data "type" = "messenger" with their "title" and "message"; a tap
 * opens the app. The push token is kept for the messenger.
 */
object MessengerManager {
    private const val PREFS = "messenger"
    private const val KEY_TOKEN = "token"

    fun handlePush(context: Context, remoteMessage: RemoteMessage): Boolean {
        val data = remoteMessage.data
        if (data["type"] != "messenger") return false
        NotificationsHandler(context).showNotification(data["title"], data["message"], null, null, null)
        return true
    }

    fun onNewToken(context: Context, token: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply()
    }
}
