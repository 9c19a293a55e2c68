/*
 * Queues a topics answer and then a 500 on a MockWebServer, points the stored base URL at it and
 * calls pushNotificationTopics twice on one view model. Each round pumps the main looper until
 * results holds that round's count or five seconds pass, so results[0] and results[1] match the
 * two calls in order.
 */
package com.obvetix.radiolikemee.ui.fragments.settings.notification

import android.os.Looper
import com.obvetix.radiolikemee.storage.SettingsStorage
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTopicsViewModelTest {
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun topicsLoadAndAFailedCallGivesTheFailure() {
        server.enqueue(MockResponse().setBody("""{"topics":[{"id":"1","name":"News"}]}"""))
        server.enqueue(MockResponse().setResponseCode(500))
        // Queued before start; MockWebServer answers in enqueue order, one response per request.
        server.start()
        SettingsStorage(RuntimeEnvironment.getApplication()).baseUrl = server.url("/").toString()
        val vm = NotificationTopicsViewModel()
        val results = mutableListOf<PushNotificationResult>()
        vm.resultLiveData.observeForever { results += it }

        for (count in 1..2) {
            vm.pushNotificationTopics()
            val end = System.currentTimeMillis() + 5000
            while (results.size < count && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }

        assertEquals("News", (results[0] as PushNotificationResult.Success).data.topics!!.single().name)
        // A failed call's message includes the HTTP status code.
        assertTrue((results[1] as PushNotificationResult.Failure).errorMessage.contains("500"))
    }
}
