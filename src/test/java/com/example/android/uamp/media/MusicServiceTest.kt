/*
 * Runs MusicService under Robolectric and talks to it only through media3 MediaBrowsers, as
 * another app would. A MockWebServer stands in for the backend: its dispatcher serves stations,
 * podcasts, episodes and now-playing data by path, returns a silent WAV for any other path, and
 * answers 503 to everything while serverFails is set. setUp points the settings at that server,
 * makes s2 the only favourite, lists the calling packages under the test's uid and binds the
 * service's component to the created service's binder, so connect() reaches the real service
 * in-process. The tests cover browsing, search and refusal of an unknown caller, queueing and ads,
 * favourites, error recovery, and shutdown.
 */
package com.example.android.uamp.media

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.os.Process
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.example.android.uamp.media.data.mediaItemFrom
import com.obvetix.radiolikemee.commons.UserPreferences
import com.obvetix.radiolikemee.music.FavouriteCommandHandler
import com.obvetix.radiolikemee.music.MediaViewModel
import com.obvetix.radiolikemee.storage.SettingsStorage
import com.obvetix.radiolikemee.storage.UserDataProvider
import java.util.concurrent.ExecutionException
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MusicServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val url by lazy { server.url("/").toString() }

    /**
     * Volatile because the dispatcher runs on the mock server's threads while the tests flip the
     * flag.
     */
    @Volatile
    private var serverFails = false
    private val service = Robolectric.buildService(MusicService::class.java)
    private val component = ComponentName(app, MusicService::class.java)
    /**
     * single() fails the test if the service holds no session or more than one.
     */
    private val player get() = service.get().sessions.single().player

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // s1's stream URL carries lat, lon and two q parameters, which the station test
            // expects to find stripped down to the q pair.
            override fun dispatch(request: RecordedRequest) = if (serverFails) MockResponse().setResponseCode(503) else when (request.path) {
                "/stations" -> json("""[{"id":"s1","name":"One","streams":{"high":"${url}s1.wav?lat=1&lon=2&q=x&q=y"}},{"id":"s2","name":"Two","streams":{"high":"${url}s2.wav"}}]""")
                "/podcasts" -> json("""[{"id":"p1","name":"Pod"}]""")
                "/podcasts/p1/episodes" -> json("""[{"id":"e1","title":"Episode","audioUrl":"${url}e1.wav"}]""")
                "/stations/s2/now-playing" -> json("""{"title":"Song","artist":"Band"}""")
                else -> MockResponse().setBody(Buffer().write(wav()))
            }
        }
        SettingsStorage(app).baseUrl = url
        UserDataProvider(app).favoriteStations = arrayListOf("s2")
        // Lists the app, AUTO and "com.stranger" as packages of the test's uid, so each name
        // connect() reports belongs to the calling process.
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName, AUTO, "com.stranger")
        // Binding to MusicService's component hands out the binder from onBind of the service
        // created here, which is how every MediaBrowser reaches it.
        shadowOf(app).setComponentNameAndServiceForBindService(
            component, service.create().get().onBind(Intent(MediaLibraryService.SERVICE_INTERFACE))
        )
    }

    @After
    fun tearDown() {
        service.destroy()
        server.shutdown()
    }

    private fun json(body: String) = MockResponse().setBody(body)

    private fun connect(packageName: String = app.packageName): MediaBrowser {
        // Only the reported package name changes, so one process can pose as different callers.
        val context = object : ContextWrapper(app) {
            override fun getPackageName() = packageName
        }
        // buildAsync connects in the background; await keeps running the main looper until the
        // connection future is done.
        return MediaBrowser.Builder(context, SessionToken(app, component)).buildAsync().await()
    }

    /**
     * Asks for the first page of up to 20 children; value!! fails the test when the result carries
     * no list.
     */
    private fun MediaBrowser.children(id: String): List<MediaItem> = getChildren(id, 0, 20, null).await().value!!

    private fun MediaBrowser.childIds(id: String) = children(id).map { it.mediaId }

    @Test
    fun aKnownCallerBrowsesAndSearchesWhileAnUnknownOneIsRefused() {
        val browser = connect(AUTO)
        assertEquals("/", browser.getLibraryRoot(null).await().value!!.mediaId)
        assertEquals(listOf("streams_root/", "favorite_root/", "podcast_root"), browser.childIds("/"))
        assertEquals(listOf("s1", "s2"), browser.childIds("streams_root/"))
        assertEquals(listOf("s2"), browser.childIds("favorite_root/"))
        assertEquals("One", browser.getItem("s1").await().value!!.mediaMetadata.title)
        // the episodes of a podcast are fetched when it is opened
        assertEquals(listOf("p1"), browser.childIds("podcast_root"))
        assertEquals(listOf("e1"), browser.childIds("p1"))
        // "o" is found in both One and Two; search must run before getSearchResult, and with one
        // item per page, page 1 holds the second hit, s2.
        browser.search("o", null).await()
        // pages count from 0
        assertEquals(listOf("s2"), browser.getSearchResult("o", 1, 1, null).await().value!!.map { it.mediaId })

        // An unknown package is refused: its connection future fails, and get() wraps that failure
        // in ExecutionException.
        assertThrows(ExecutionException::class.java) { connect("com.stranger") }
    }

    @Test
    fun aStationPlaysFromItsIndexWithoutLatLonAndAfterTheAdWhenAsked() {
        val browser = connect()
        // Setting s2 alone is expected to load the whole station list with s2 at its own index 1,
        // not a one-item playlist.
        val (s1, s2) = browser.children("streams_root/")
        browser.setMediaItem(s2)
        waitUntil { player.currentMediaItem?.mediaId == "s2" }
        assertEquals(1, player.currentMediaItemIndex)
        // an unknown id is answered with an error, and the service goes on with its items
        browser.addMediaItem(MediaItem.Builder().setMediaId("no-such-station").build())
        assertEquals(LibraryResult.RESULT_ERROR_UNKNOWN, browser.getItem("no-such-station").await().resultCode)
        // The unknown id adds nothing, so the player still holds the two stations.
        assertEquals(2, player.mediaItemCount)

        // the favourite button toggles the playing station
        browser.sendCustomCommand(SessionCommand(FavouriteCommandHandler.ACTION_FAVOURITE, Bundle.EMPTY), Bundle.EMPTY).await()
        // s2 started as a favourite in setUp, so the toggle on the playing station removes it.
        assertFalse(UserPreferences.getInstance(app).isFavourite("s2"))

        // mediaItemFrom copies s1 with ad loading mode 2; the player then holds three items with
        // the ad first, and s1's URI has lost lat and lon while keeping both q values.
        browser.setMediaItem(mediaItemFrom(s1) { setAdLoadingMode(2) })
        waitUntil { player.mediaItemCount == 3 }
        assertEquals(0, player.currentMediaItemIndex)
        val uris = (0..2).map { player.getMediaItemAt(it).localConfiguration!!.uri.toString() }
        assertEquals(listOf("${url}ads/ad.wav", "${url}s1.wav?q=x&q=y", "${url}s2.wav"), uris)
    }

    @Test
    fun refreshReloadsTheFavourites() {
        val browser = connect()
        assertEquals(listOf("s2"), browser.childIds("favorite_root/"))
        UserDataProvider(app).favoriteStations = arrayListOf("s1")
        // The view model's refresh must reach the running service, whose favourite list then
        // follows the stored change.
        MediaViewModel(app).refreshFavourites()
        waitUntil { browser.childIds("favorite_root/") == listOf("s1") }
    }

    @Test
    fun aNetworkErrorShowsANotificationWhoseRetryResumes() {
        val browser = connect()
        val s2 = browser.children("streams_root/")[1]
        // From here every request answers 503, so preparing s2 fails and raises the error
        // notification.
        serverFails = true
        browser.setMediaItem(s2)
        browser.prepare()
        browser.play()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitUntil { notifications.getNotification(999) != null }
        serverFails = false
        // The notification's first action is the retry; the server answers normally again before
        // it is sent.
        notifications.getNotification(999).actions[0].actionIntent.send()
        // Both must hold: the error notification is gone and the player reached STATE_READY after
        // the retry.
        waitUntil { notifications.getNotification(999) == null && player.playbackState == Player.STATE_READY }
        // what is on air replaces the station's title
        waitUntil { player.mediaMetadata.title == "Song" }
    }

    @Test
    fun aFailedCatalogueLoadStillAnswers() {
        serverFails = true
        // With the catalogue request failing, browsing still answers, with an empty list rather
        // than an error.
        assertEquals(emptyList<String>(), connect().childIds("streams_root/"))
    }

    @Test
    fun theServiceStopsWhenTheLastActivityIsDestroyed() {
        // Each round creates and destroys an activity, then checks whether the service has stopped
        // itself.
        waitUntil {
            Robolectric.buildActivity(Activity::class.java).create().destroy()
            shadowOf(service.get()).isStoppedBySelf
        }
        // the stopped, idle player goes with the service
        val playbackThreads = { Thread.getAllStackTraces().keys.count { it.name == "ExoPlayer:Playback" } }
        // Counts live threads named ExoPlayer:Playback; destroying the service must end at least
        // one of them.
        val before = playbackThreads()
        service.destroy()
        waitUntil { playbackThreads() < before }
    }

    private companion object {
        const val AUTO = "com.google.android.projection.gearhead"
    }
}
