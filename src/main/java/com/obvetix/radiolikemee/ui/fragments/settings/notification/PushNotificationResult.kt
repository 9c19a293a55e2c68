/*
 * Outcome of loading push notification topics: either the topics response or an error message
 * text.
 */
package com.obvetix.radiolikemee.ui.fragments.settings.notification

import com.obvetix.regiocastapi.model.PushNotificationTopicsResponse

sealed class PushNotificationResult {
    data class Success(val data: PushNotificationTopicsResponse): PushNotificationResult()
    data class Failure(val errorMessage: String) : PushNotificationResult()
}
