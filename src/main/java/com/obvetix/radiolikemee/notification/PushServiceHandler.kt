/*
 * Routes incoming push messages and token refreshes to the app's push consumers. A message is
 * logged, unwrapped to a Firebase RemoteMessage and offered first to the messenger. If the
 * messenger does not consume it, it goes to the WDW helper and is then handled here, where it
 * becomes an app notification or goes to RegiocastAutopilot. A new token is passed to Amazon SNS,
 * the messenger, the WDW helper and the autopilot, after which the notification type is set to
 * AIR_SHIP.
 */
package com.obvetix.radiolikemee.notification

import android.content.Context
import com.bosch.wdw.WDWPushHelper
import com.obvetix.pushServices.PushServiceObserver
import com.obvetix.pushServices.RemoteMassage
import com.obvetix.radiolikemee.airship.RegiocastAutopilot
import com.obvetix.radiolikemee.amazon.AmazonSNSClientWrapper
import com.obvetix.radiolikemee.commons.TypeNotification
import com.obvetix.radiolikemee.commons.UserPreferences
import com.obvetix.radiolikemee.messenger.MessengerManager
import com.obvetix.regiocastapi.RegiocastApi
import com.example.android.uamp.media.log.CrashlyticsLogHelper
import com.google.firebase.messaging.RemoteMessage
import timber.log.Timber

class PushServiceHandler(private val context: Context) : PushServiceObserver {

    /**
     * Parses the Airship style JSON as an ExternalImage and returns its url. A missing key or a
     * null parse result gives null.
     */
    private fun getImageUrl(data: Map<String, String>): String? {
        val style = data["com.urbanairship.style"]

        if (style != null) {
            val externalImage =
                RegiocastApi.getConverter().fromJson(style, ExternalImage::class.java)
            if (externalImage != null) {
                return externalImage.url
            }
        }
        return null
    }

    /**
     * Prefers the plain message key. An empty or missing value falls back to the Airship alert,
     * which may itself be null: message "" with com.urbanairship.push.ALERT "Hi" yields "Hi".
     */
    private fun getMessage(data: Map<String, String>): String? {
        var message = data["message"]

        if (!message.isNullOrEmpty()) {
            return message
        } else {
            message = data["com.urbanairship.push.ALERT"]
        }
        return message
    }

    private fun getTitle(data: Map<String, String>): String? {
        var title = data["title"]

        if (!title.isNullOrEmpty()) {
            return title
        } else {
            title = data["com.urbanairship.title"]
        }
        return title
    }

    private fun getLink(data: Map<String, String>): String? {
        val actions = data["com.urbanairship.actions"]

        if (actions != null) {
            val externalLink =
                RegiocastApi.getConverter().fromJson(actions, ExternalLink::class.java)
            if (externalLink != null) {
                return externalLink.url
            }
        }
        return null
    }

    private fun handleMessage(remoteMessage: RemoteMessage) {
        val deeplink: String?
        val link: String?
        if (remoteMessage.data.isNotEmpty()) {
            deeplink = remoteMessage.data["deeplink"]
            link = getLink(remoteMessage.data)

            // Only messages carrying a deeplink or an Airship action link are shown through
            // NotificationsHandler. Every other message with data goes to RegiocastAutopilot, and
            // messages with empty data are dropped.
            if (deeplink != null || link != null) {
                val message = getMessage(remoteMessage.data)
                val title = getTitle(remoteMessage.data)
                val imageUrl = getImageUrl(remoteMessage.data)
                NotificationsHandler(context).showNotification(
                    title, message, deeplink, link, imageUrl
                )
            } else {
                RegiocastAutopilot.handleMessage(context, remoteMessage)
            }
        }
    }

    private fun registerWithAmazon(token: String) {
        AmazonSNSClientWrapper().register(token)
    }

    override fun onMessageReceived(remoteMassage: RemoteMassage) {

        val data: Map<String, String> = remoteMassage.data
        CrashlyticsLogHelper.log("Message received | Data: $data")
        // The cast throws ClassCastException if the wrapped message is not a Firebase
        // RemoteMessage.
        val remoteMessage: RemoteMessage = remoteMassage.message as RemoteMessage

        // messages consumed by the messenger are not processed further
        if (MessengerManager.handlePush(context, remoteMessage)) {
            return
        }

        // Each message the messenger does not consume is forwarded to the WDW helper before this
        // class handles it.
        WDWPushHelper.forwardMessage(remoteMessage, context)
        handleMessage(remoteMessage)
    }

    override fun onNewToken(token: String) {
        Timber.d("Token: $token")
        registerWithAmazon(token)
        MessengerManager.onNewToken(context, token)
        WDWPushHelper.notifyToken(context)
        RegiocastAutopilot.onNewToken(context, token)
        UserPreferences.getInstance(context).setTypeNotification(TypeNotification.AIR_SHIP)
    }
}
