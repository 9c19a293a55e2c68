/*
 * Runs RestApiNew and NewProfileRestApi against a MockWebServer set as the base URL. For each call
 * it checks the route and method, and that the JSON or text body is parsed into the model types.
 * It also checks how results turn out: an HTTP error is a failure whose message contains the
 * status, an empty body is a success holding null, and a stopped server is a failure. The profile
 * API reports through a callback that the main looper delivers. Its login state follows the
 * profile stored through UserDataProvider.
 */
package com.obvetix.radiolikemee.http

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.obvetix.radiolikemee.storage.SettingsStorage
import com.obvetix.radiolikemee.storage.UserDataProvider
import com.obvetix.regiocastapi.model.Episode
import com.obvetix.regiocastapi.model.NowPlaying
import com.obvetix.regiocastapi.model.Podcast
import com.obvetix.regiocastapi.model.Station
import com.obvetix.regiocastapi.model.StreamUrls
import com.obvetix.regiocastapi.model.Topic
import com.obvetix.regiocastapi.model.login.Profile
import com.obvetix.regiocastapi.model.login.ResponseError
import com.obvetix.regiocastapi.model.login.Update
import okhttp3.MultipartBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RestApiTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Lazy, so an activity is built only when a call actually needs it, including from inside the
     * calls lambdas.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    /**
     * Looks the instance up on each use instead of keeping it in a field.
     */
    private val api get() = RestApiNew.getInstance(context)
    private val form = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("id", "5").build()

    /**
     * Lambdas, so each invocation sends a fresh request. These are the same seven calls, in the
     * same order, as in eachCallReadsItsRoute.
     */
    private val calls: List<() -> Result<*>> = listOf(
        { api.getPushNotificationTopics() }, { api.submitParticipation(activity, form) }, { api.getText("imprint") },
        { api.getStations() }, { api.getNowPlaying("pop") }, { api.getPodcasts() }, { api.getEpisodes("talk") }
    )

    @Before
    fun setUp() {
        server.start()
        // Set after start, because server.url needs the bound port.
        SettingsStorage(context).baseUrl = server.url("/").toString()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun reply(body: String) = server.enqueue(MockResponse().setBody(body))

    /**
     * Blocks until the next request arrives and formats it as, for example, "GET /stations".
     */
    private fun request() = server.takeRequest().let { "${it.method} ${it.path}" }

    @Test
    fun eachCallReadsItsRoute() {
        // The server replies first in, first out, so these replies are queued in the same order as
        // the calls below.
        reply("""{"topics":[{"id":"news","name":"News"}]}""")
        reply("""{"data":{"id":"7"}}""")
        reply("<p>Imprint</p>")
        // The streams object maps to StreamUrls(high, med, low), and the absent third station
        // field is null.
        reply("""[{"id":"pop","name":"Pop","streams":{"high":"h","med":"m","low":"l"}}]""")
        reply("""{"title":"Song","artist":"Artist"}""")
        reply("""[{"id":"talk","name":"Talk"}]""")
        reply("""[{"id":"e1","title":"One","audioUrl":"a"}]""")
        assertEquals(listOf(Topic("news", "News")), api.getPushNotificationTopics().getOrThrow()!!.topics)
        assertEquals("GET /push-notification-topics", request())
        assertEquals("7", api.submitParticipation(activity, form).getOrThrow()!!.data!!.id)
        assertEquals("POST /participations", request())
        assertEquals("<p>Imprint</p>", api.getText("imprint").getOrThrow())
        assertEquals("GET /texts/imprint", request())
        assertEquals(listOf(Station("pop", "Pop", null, StreamUrls("h", "m", "l"))), api.getStations().getOrThrow())
        assertEquals("GET /stations", request())
        assertEquals(NowPlaying("Song", "Artist"), api.getNowPlaying("pop").getOrThrow())
        assertEquals("GET /stations/pop/now-playing", request())
        assertEquals(listOf(Podcast("talk", "Talk")), api.getPodcasts().getOrThrow())
        assertEquals("GET /podcasts", request())
        assertEquals(listOf(Episode("e1", "One", "a")), api.getEpisodes("talk").getOrThrow())
        assertEquals("GET /podcasts/talk/episodes", request())
    }

    @Test
    fun httpErrorFailsAndEmptyBodyGivesNull() {
        // Each call is made twice per round, using up both responses. For getStations, the first
        // call fails with "500" in the message, and the second succeeds with null from the empty
        // body.
        calls.forEach { call ->
            server.enqueue(MockResponse().setResponseCode(500))
            reply("")
            assertTrue(call().exceptionOrNull()!!.message!!.contains("500"))
            assertNull(call().getOrThrow())
        }
        server.shutdown()
        // With the server gone, the connection error comes back as a failed Result rather than a
        // thrown exception.
        assertTrue(api.getStations().isFailure)
    }

    /**
     * The callback is asynchronous. This polls for up to 500 rounds of 10 ms, about five seconds,
     * draining the main looper each time, and stops sleeping once a result is set. The !! fails
     * the test if no callback ever came.
     */
    private fun updateFavourite(profileApi: NewProfileRestApi, fav: Boolean): Pair<Update?, ResponseError?> {
        var result: Pair<Update?, ResponseError?>? = null
        profileApi.updateFavourite(activity, fav, "pop", object : NewProfileRestApi.Callback<Update> {
            override fun onResult(data: Update?, error: ResponseError?) {
                result = data to error
            }
        })
        repeat(500) {
            if (result == null) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        return result!!
    }

    @Test
    fun favouriteUpdatesReachTheCallbackWithNullDataOnFailure() {
        val profileApi = NewProfileRestApi.getInstance(context)
        // Not logged in until a profile is stored.
        assertFalse(profileApi.isLoggedIn())
        UserDataProvider(context).profile = Profile("u1", "a@example.test")
        assertTrue(profileApi.isLoggedIn())

        reply("""{"favourites":["pop"]}""")
        assertEquals(Update(listOf("pop")) to null, updateFavourite(profileApi, true))
        assertEquals("POST /profile/u1/favourites/pop", request())
        reply("")
        // An empty success body gives both data and error as null.
        assertEquals(null to null, updateFavourite(profileApi, true))
        server.enqueue(MockResponse().setResponseCode(404))
        val (data, error) = updateFavourite(profileApi, false)
        assertNull(data)
        assertTrue(error!!.message!!.contains("404"))
        // Discards the POST from the empty-body update, which was never read, so the next request
        // read is the DELETE.
        request()
        assertEquals("DELETE /profile/u1/favourites/pop", request())

        // After logout the API reports logged out again.
        profileApi.logout(activity)
        assertFalse(profileApi.isLoggedIn())
    }
}
