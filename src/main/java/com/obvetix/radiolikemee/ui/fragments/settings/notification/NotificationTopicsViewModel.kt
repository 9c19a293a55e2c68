/*
 * Loads push notification topics from the REST client on an IO coroutine and publishes the outcome
 * through resultLiveData as a PushNotificationResult. Each call to pushNotificationTopics starts
 * one request, and observers receive Success with the response or Failure with a message.
 */
package com.obvetix.radiolikemee.ui.fragments.settings.notification

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.obvetix.radiolikemee.http.RestApiNew
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent

class NotificationTopicsViewModel : ViewModel() {

    private val contextLazy = KoinJavaComponent.inject<Context>(Context::class.java)

    private val resultFlow = MutableSharedFlow<PushNotificationResult>()
    /**
     * The shared flow keeps no replay, so a result emitted while the LiveData has no active
     * observer is not delivered later.
     */
    val resultLiveData: LiveData<PushNotificationResult> = resultFlow.asLiveData()

    val context: Context
        get() = contextLazy.value

    fun pushNotificationTopics() {
        viewModelScope.launch(Dispatchers.IO) {
            val response = RestApiNew.getInstance(context).getPushNotificationTopics()

            if (response.isSuccess) {
                // A successful result whose value is null is reported as Failure with a fixed
                // message.
                response.getOrNull()?.let {
                    resultFlow.emit(PushNotificationResult.Success(it))
                } ?: resultFlow.emit(PushNotificationResult.Failure("API call failed"))
            } else if (response.isFailure) {
                val message = response.exceptionOrNull()?.message ?: "Unknown error"
                resultFlow.emit(PushNotificationResult.Failure(message))
            }
        }
    }
}
