/*
 * Feeds RemoteMessages to PushMessagingService and checks where each one goes. A messenger push
 * becomes one notification. A push with a deeplink or an Airship link becomes a notification, with
 * Airship title and alert keys filling in missing fields and an Airship big picture downloaded
 * from the mock server. A push without a link is handed to Airship, and one with no data is
 * dropped. onNewToken sends a CreatePlatformEndpoint request, which also reaches the mock server,
 * then stores the endpoint and token and marks Airship as the notification type.
 */
package com.obvetix.radiolikemee.notification

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import androidx.core.os.bundleOf
import com.google.firebase.messaging.RemoteMessage
import com.obvetix.radiolikemee.airship.AirShipUtils
import com.obvetix.radiolikemee.storage.SettingsStorage
import com.obvetix.radiolikemee.storage.UserDataProvider
import com.urbanairship.Airship
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private lateinit var service: PushMessagingService

    @Before
    fun setUp() {
        server.start()
        SettingsStorage(app).baseUrl = server.url("/").toString()
        // setupService runs the service's creation callbacks before any message is sent.
        service = Robolectric.setupService(PushMessagingService::class.java)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Builds the message data from string pairs; no pairs gives an empty message.
     */
    private fun push(vararg data: Pair<String, String>) = service.onMessageReceived(RemoteMessage(bundleOf(*data)))

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

    /**
     * The data URI of the content intent is where tapping the notification leads.
     */
    private fun Notification.target() = shadowOf(contentIntent).savedIntent.dataString

    @Test
    fun messengerPushIsShownAndStopsThere() {
        // The deeplink is present, yet the messenger type takes the message, which ends in a
        // single plain notification.
        push("type" to "messenger", "title" to "Anna", "message" to "Hi", "deeplink" to "app://x")

        val shown = notifications().single()
        assertEquals("Anna", shown.text(Notification.EXTRA_TITLE))
        assertEquals("Hi", shown.text(Notification.EXTRA_TEXT))
    }

    @Test
    fun pushWithLinkOrDeeplinkIsShownWithItsDataAndAirshipFallbacks() {
        val png = Buffer()
        // A 4 by 4 PNG served as the big picture image.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        server.enqueue(MockResponse().setBody(png))
        push(
            "message" to "",
            "com.urbanairship.title" to "Airship title",
            "com.urbanairship.push.ALERT" to "Airship alert",
            "com.urbanairship.actions" to """{"^u":"https://example.org/news"}""",
            "com.urbanairship.style" to """{"type":"big_picture","big_picture":"${server.url("/img.png")}"}"""
        )
        // The push's own title wins over the Airship title x.
        push("title" to "Title", "message" to "Text", "deeplink" to "radio://station/1", "com.urbanairship.title" to "x")

        // Sorting by title fixes the order regardless of posting order: "Airship title" sorts
        // before "Title".
        val (linked, deeplinked) = notifications().sortedBy { it.text(Notification.EXTRA_TITLE) }
        assertEquals("Airship title", linked.text(Notification.EXTRA_TITLE))
        assertEquals("Airship alert", linked.text(Notification.EXTRA_TEXT))
        assertEquals("https://example.org/news", linked.target())
        assertEquals("/img.png", server.takeRequest().path)
        // The downloaded image ends up in the notification's picture extra.
        assertNotNull(linked.extras.get(Notification.EXTRA_PICTURE))
        assertEquals("Title", deeplinked.text(Notification.EXTRA_TITLE))
        assertEquals("Text", deeplinked.text(Notification.EXTRA_TEXT))
        assertEquals("radio://station/1", deeplinked.target())
    }

    @Test
    fun pushWithoutLinkGoesToAirshipAndPushWithoutDataDoesNothing() {
        // Kept so the same-instance check below shows the empty push never reached Airship.
        val before = Airship.shared().push.lastMessage
        push()
        assertSame(before, Airship.shared().push.lastMessage)

        // The actions value is not JSON, so no link is found. The message goes to Airship, and no
        // notification is posted.
        push("com.urbanairship.push.ALERT" to "News", "com.urbanairship.actions" to "not json")

        assertEquals("News", Airship.shared().push.lastMessage?.get("com.urbanairship.push.ALERT"))
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun newTokenReachesSnsMessengerAndAirship() {
        // An SNS-style XML reply whose EndpointArn gets stored.
        server.enqueue(
            MockResponse().setBody(
                "<CreatePlatformEndpointResponse><CreatePlatformEndpointResult><EndpointArn>arn:endpoint/1" +
                    "</EndpointArn></CreatePlatformEndpointResult></CreatePlatformEndpointResponse>"
            )
        )

        service.onNewToken("token-1")

        val request = server.takeRequest().body.readUtf8()
        // The form-encoded body is also the assertion message, so a failure shows what was sent.
        assertTrue(request, request.contains("Action=CreatePlatformEndpoint") && request.contains("Token=token-1"))
        assertEquals("arn:endpoint/1", UserDataProvider(app).awsEndpoint)
        assertEquals("token-1", app.getSharedPreferences("messenger", 0).getString("token", null))
        assertEquals("token-1", Airship.shared().push.token)
        assertTrue(AirShipUtils.isAirshipReady())
        val profile = app.getSharedPreferences("de.regiocast.radio80s80s.profile", 0)
        // Stored as a JSON-encoded string, hence the quotes.
        assertEquals("\"AIR_SHIP\"", profile.getString("type_notification", null))
    }
}
