/*
 * Drives FavouriteManager with a real fragment activity and a MockWebServer standing in for the
 * profile API. When logged in, setFavourite changes the local preference at once and sends a POST
 * or DELETE. An error response later undoes the change once the callback reaches the main looper.
 * When logged out, nothing is stored, RegisterActivity is started for a result, and
 * onActivityResult completes the pending change for the new user. setUp builds the activity first,
 * blocks the media service binding, attaches the fragment and points the base URL at the server,
 * all before the manager exists.
 */
package com.obvetix.radiolikemee.commons

import android.app.Activity
import android.content.ComponentName
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.example.android.uamp.media.MusicService
import com.obvetix.radiolikemee.music.MediaViewModel
import com.obvetix.radiolikemee.storage.SettingsStorage
import com.obvetix.radiolikemee.ui.registration.RegisterActivity
import com.obvetix.regiocastapi.model.Taxonomy
import com.obvetix.regiocastapi.model.login.Profile
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FavouriteManagerTest {

    private val server = MockWebServer()
    private lateinit var activity: FragmentActivity
    private val fragment = Fragment()
    private lateinit var manager: FavouriteManager
    private lateinit var prefs: UserPreferences

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The media service is not under test: its connection fails, and the refresh is dropped.
        shadowOf(activity.application).declareComponentUnbindable(ComponentName(activity, MusicService::class.java))
        // commitNow attaches the fragment synchronously, so it can already start activities for a
        // result when setFavourite needs the login screen.
        activity.supportFragmentManager.beginTransaction().add(fragment, null).commitNow()
        // Sends every request from this test to the mock server.
        SettingsStorage(activity).baseUrl = server.url("/").toString()
        manager = FavouriteManager(ViewModelProvider(activity)[MediaViewModel::class.java])
        prefs = UserPreferences.getInstance(activity)
    }

    @After
    fun tearDown() = server.shutdown()

    // Lets the profile request's callback reach the main thread.
    private fun settle() = repeat(50) {
        // Always runs the full 50 rounds of 20 ms, about one second, with no early exit. Each
        // round drains the main looper so a callback posted while sleeping gets run.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun loggedInStoresAtOnceSendsAndRevertsWhenTheServerFails() {
        // A stored profile makes the manager treat the user as logged in, and the profile id u1
        // appears in the request path.
        prefs.profile = Profile("u1", "a@b.c")
        // Responses are served in order: the add gets a list containing s1, and the later removal
        // gets a 500.
        server.enqueue(MockResponse().setBody("""{"favourites":["s1"]}"""))
        server.enqueue(MockResponse().setResponseCode(500))

        // true means the change was applied at once. The taxonomy is passed with the add and null
        // with the removal.
        assertTrue(manager.setFavourite(fragment, "s1", true, "One", Taxonomy("t", "News")))
        assertTrue(prefs.isFavourite("s1"))
        val sent = server.takeRequest()
        assertEquals("POST /profile/u1/favourites/s1", "${sent.method} ${sent.path}")
        settle()
        // The server's list still contains s1, so the favourite stays after the callback.
        assertTrue(prefs.isFavourite("s1"))

        assertTrue(manager.setFavourite(fragment, "s1", false, "One", null))
        assertFalse(prefs.isFavourite("s1"))
        assertEquals("DELETE", server.takeRequest().method)
        settle()
        // The DELETE failed with 500, so the local removal is reverted and s1 is a favourite
        // again.
        assertTrue(prefs.isFavourite("s1"))
    }

    @Test
    fun loggedOutOpensTheLoginAndFinishesOnItsResult() {
        // false tells the caller nothing was stored, because login comes first.
        assertFalse(manager.setFavourite(fragment, "s2", true, "Two", null))
        assertFalse(prefs.isFavourite("s2"))
        val login = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(RegisterActivity::class.java.name, login.component?.className)

        // What the login screen does: store the profile, hand back the extras it was started with.
        prefs.profile = Profile("u2", "b@c.d")
        server.enqueue(MockResponse().setBody("""{"favourites":["s2"]}"""))
        var updated: Boolean? = null
        // Hands the launch intent back as the result data, so its extras tell the manager which
        // station to finish with. The callback receives true.
        manager.onActivityResult(activity, 1001, Activity.RESULT_OK, login) { updated = it }
        assertEquals(true, updated)
        assertTrue(prefs.isFavourite("s2"))
        // The finished request uses the newly stored user's id, u2, not the earlier u1.
        assertEquals("/profile/u2/favourites/s2", server.takeRequest().path)
    }
}
