package com.obvetix.radiolikemee.notification

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.obvetix.pushServices.RemoteMassage

/**
 * Firebase's push host: hands each message and each new token to [PushServiceHandler].
 */
class PushMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        PushServiceHandler(this).onMessageReceived(RemoteMassage(message.data, message))
    }

    override fun onNewToken(token: String) {
        PushServiceHandler(this).onNewToken(token)
    }
}
