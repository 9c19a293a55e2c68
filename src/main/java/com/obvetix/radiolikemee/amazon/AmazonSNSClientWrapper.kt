package com.obvetix.radiolikemee.amazon

import android.content.Context
import com.amazonaws.AmazonClientException
import com.amazonaws.auth.AnonymousAWSCredentials
import com.amazonaws.services.sns.AmazonSNSClient
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest
import com.obvetix.radiolikemee.R
import com.obvetix.radiolikemee.http.RestApiNew
import com.obvetix.radiolikemee.storage.UserDataProvider
import org.koin.java.KoinJavaComponent
import timber.log.Timber

/**
 * Registers the push token as an SNS platform endpoint and keeps the endpoint ARN. Blocking: call
 * it off the main thread.
 */
class AmazonSNSClientWrapper {

    private val context: Context by KoinJavaComponent.inject(Context::class.java)

    fun register(token: String) {
        try {
            val client = AmazonSNSClient(AnonymousAWSCredentials())
            // SNS is answered at the API's base URL (the API stand-in on this machine by default)
            client.setEndpoint(RestApiNew.getInstance(context).baseUrl)
            val request = CreatePlatformEndpointRequest()
                .withPlatformApplicationArn(context.getString(R.string.aws_sns_platform_application_arn))
                .withToken(token)
            UserDataProvider(context).awsEndpoint = client.createPlatformEndpoint(request).endpointArn
        } catch (e: AmazonClientException) {
            Timber.e(e, "SNS registration failed")
        }
    }
}
