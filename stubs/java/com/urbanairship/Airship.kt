package com.urbanairship

import java.util.UUID

/**
 * Plain stand-in for the Airship SDK (com.urbanairship; not served). Nothing is sent anywhere:
 * the shared instance keeps its channel (id and tags) and what the app hands it. The channel gets
 * its id once a push token is registered.
 */
class Airship private constructor() {
    val channel = Channel()
    val push = Push()

    class Channel {
        var id: String? = null
            internal set
        val tags: MutableSet<String> = mutableSetOf()
    }

    inner class Push {
        var token: String? = null
            private set
        var lastMessage: Map<String, String>? = null
            private set

        fun onNewToken(token: String) {
            this.token = token
            if (channel.id == null) channel.id = UUID.randomUUID().toString()
        }

        fun onMessageReceived(data: Map<String, String>) {
            lastMessage = data
        }
    }

    companion object {
        private val instance = Airship()

        @JvmStatic
        fun shared(): Airship = instance
    }
}
