package com.obvetix.pushServices

/**
 * Stand-in for the maker's push-services module (not served): what a push host hands each
 * message and each new token to.
 */
interface PushServiceObserver {
    fun onMessageReceived(remoteMassage: RemoteMassage)
    fun onNewToken(token: String)
}
