package com.obvetix.radiolikemee.airship

import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.urbanairship.Airship

/**
 * Hands pushes that the app does not show itself, and each new push token, to Airship.
 */
object RegiocastAutopilot {

    fun handleMessage(context: Context, remoteMessage: RemoteMessage) {
        Airship.shared().push.onMessageReceived(remoteMessage.data)
    }

    fun onNewToken(context: Context, token: String) {
        Airship.shared().push.onNewToken(token)
    }
}
