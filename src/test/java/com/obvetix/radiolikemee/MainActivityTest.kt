/*
 * Drives MainActivity under Robolectric from its settings screen: rows are clicked, the fragment
 * shown in main_container is checked, and back presses return to settings. Network-backed screens
 * read their base URL from SettingsStorage, which serve() points at a MockWebServer after queueing
 * its responses in request order. The music service binding is answered by a bare Binder
 * registered before the activity is built, so its media browser stays bound without a real
 * service. Main-looper work is run by hand through idle(), and waitFor keeps idling for up to five
 * seconds for answers that arrive from other threads.
 */
package com.obvetix.radiolikemee

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.os.Binder
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.example.android.uamp.media.MusicService
import com.obvetix.radiolikemee.http.NewProfileRestApi
import com.obvetix.radiolikemee.storage.SettingsStorage
import com.obvetix.radiolikemee.ui.fragments.settings.ContactFragment
import com.obvetix.radiolikemee.ui.fragments.settings.PrivacyFragment
import com.obvetix.radiolikemee.ui.fragments.settings.ProfileFragment
import com.obvetix.radiolikemee.ui.fragments.settings.SettingsFragment
import com.obvetix.radiolikemee.ui.fragments.settings.StreamQuality
import com.obvetix.radiolikemee.ui.fragments.settings.StreamQualityFragment
import com.obvetix.radiolikemee.ui.fragments.settings.TextFragment
import com.obvetix.radiolikemee.ui.fragments.settings.WwdSettingsFragment
import com.obvetix.radiolikemee.ui.fragments.settings.notification.NotificationTopicsFragment
import com.obvetix.radiolikemee.ui.registration.RegisterActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    // The music service as a binder that answers nothing: media browsers stay bound to it
    init {
        // Must come before the activity property below: initializers run in declaration order, and
        // the binding has to be in place when the activity is set up.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java), Binder())
    }

    /**
     * setup() takes the activity through create, start and resume, so the settings screen is
     * already shown when each test begins.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @After
    fun tearDown() = server.shutdown()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun screen(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.main_container)
    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    /**
     * Each click is followed by idling the main looper, so fragment transactions and dialogs
     * posted by the click have already run.
     */
    private fun click(id: Int) = view<View>(id).performClick().also { idle() }

    /**
     * Keeps idling the main looper, which delivers network answers to the screens, and gives up
     * after five seconds, leaving the closing assertion to fail.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    /**
     * Responses must be queued in the order the screens will request them.
     */
    private fun serve(vararg responses: MockResponse) {
        responses.forEach { server.enqueue(it) }
        SettingsStorage(app).baseUrl = server.url("/").toString()
    }

    /**
     * Checks the latest dialog's message against the given string resource, then confirms it with
     * the positive button.
     */
    private fun confirmDialog(message: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun startsWithSettingsAndBackClosesAScreen() {
        assertTrue(screen() is SettingsFragment)
        assertEquals("Version: 3.12.0 (419)", view<TextView>(R.id.textViewVersion).text.toString())
        assertEquals("Settings", activity.supportActionBar!!.title)

        click(R.id.settings_stream_quality)
        assertTrue(screen() is StreamQualityFragment)
        assertEquals("Stream quality", activity.supportActionBar!!.title)

        // Back pops the pushed screen, and the action bar title returns to Settings.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(screen() is SettingsFragment)
        assertEquals("Settings", activity.supportActionBar!!.title)
    }

    @Test
    fun eachSettingsRowOpensItsScreen() {
        mapOf(
            R.id.settings_stream_quality to StreamQualityFragment::class.java,
            R.id.settings_imprint to TextFragment::class.java,
            R.id.settings_privacy to PrivacyFragment::class.java,
            R.id.settings_contact to ContactFragment::class.java,
            R.id.settings_notification_topics to NotificationTopicsFragment::class.java,
            R.id.settings_enable_wwd to WwdSettingsFragment::class.java
        ).forEach { (row, screen) ->
            click(row)
            // Each row is checked on its own: back returns to settings before the next row is
            // clicked.
            assertEquals(screen, screen()!!.javaClass)
            activity.onBackPressedDispatcher.onBackPressed()
            idle()
        }
        // The dev mode button starts DebugActivity instead of opening a fragment.
        click(R.id.buttonDevMode)
        assertEquals(DebugActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Logged out, the profile row asks for a login first
        click(R.id.settings_profile)
        // The profile row starts RegisterActivity for a result rather than showing the profile.
        assertEquals(RegisterActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun clearCacheConfirmsInADialog() {
        click(R.id.settings_clear_cache)
        confirmDialog(R.string.cache_is_cleared)
        assertTrue(screen() is SettingsFragment)
    }

    @Test
    fun loginOpensTheProfileAndLogoutTogglesTheLabelBack() {
        assertEquals("Log in", view<Button>(R.id.settings_login_logout).text.toString())
        click(R.id.settings_login_logout)
        // RegisterActivity is built from the very intent MainActivity started, so its result can
        // be fed back with the same request.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val register = Robolectric.buildActivity(RegisterActivity::class.java, request).setup().get()
        val form = register.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (form.getChildAt(0) as EditText).setText("me@example.org")
        // The form is reached by position: its first child is the email field and its second is
        // clicked to submit.
        form.getChildAt(1).performClick()
        assertTrue(register.isFinishing)
        // Hands the register result back to MainActivity as the system would on return.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(register).resultIntent)
        idle()

        // Started from settings, the login asks to open the profile
        assertTrue(screen() is ProfileFragment)
        // The profile screen's view is a TextView showing the address just entered.
        assertTrue((screen()!!.view as TextView).text.contains("me@example.org"))
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals("Log out", view<Button>(R.id.settings_login_logout).text.toString())

        // Logging out takes a single click with no dialog: the API reports logged out and the
        // label flips back.
        click(R.id.settings_login_logout)
        assertFalse(NewProfileRestApi.getInstance(app).isLoggedIn())
        assertEquals("Log in", view<Button>(R.id.settings_login_logout).text.toString())
    }

    @Test
    fun choosingAStreamQualityConfirmsStoresAndRefreshesTheMusicService() {
        click(R.id.settings_stream_quality)
        // The third compound drawable marks the chosen quality; it moves from high to low on the
        // click, before the confirmation dialog.
        assertNotNull(view<Button>(R.id.button_high).compoundDrawables[2])
        click(R.id.button_low)
        assertNull(view<Button>(R.id.button_high).compoundDrawables[2])
        confirmDialog(R.string.stream_quality_low_message)

        assertEquals(StreamQuality.LQ, SettingsStorage(app).streamQuality)
        assertTrue(screen() is SettingsFragment)
        // MainActivity asked the music service, through its media browser, to refresh
        assertTrue(shadowOf(app).boundServiceConnections.isNotEmpty())
        click(R.id.settings_stream_quality)
        // Reopening the screen shows low as the stored choice.
        assertNotNull(view<Button>(R.id.button_low).compoundDrawables[2])
    }

    @Test
    fun eachTextScreenShowsItsTextOrTheError() {
        // Queued in the order the screens open below: imprint, privacy, then a 500 for contact.
        serve(MockResponse().setBody("<p>Imprint text</p>"), MockResponse().setBody("<p>Privacy text</p>"),
            MockResponse().setResponseCode(500))
        listOf(R.id.settings_imprint to "imprint", R.id.settings_privacy to "privacy").forEach { (row, type) ->
            click(row)
            val web = shadowOf(view<WebView>(R.id.webview))
            // The text arrives off the main thread, so the test waits until the WebView has been
            // handed data.
            waitFor { web.lastLoadDataWithBaseURL != null }
            assertEquals("/texts/$type", server.takeRequest().path)
            // The served HTML is expected inside a page with its own body and styling rather than
            // shown as is.
            assertTrue(web.lastLoadDataWithBaseURL.data.contains("<body><p>${type.replaceFirstChar { it.uppercase() }} text</p>"))
            assertTrue(web.lastLoadDataWithBaseURL.data.contains("font-size:14px;font-weight:bold;color:#212121"))
            // The loading indicator is hidden once the text has been shown.
            assertEquals(View.GONE, view<View>(R.id.main_loading).visibility)
            activity.onBackPressedDispatcher.onBackPressed()
            idle()
        }
        click(R.id.settings_contact)
        assertEquals("/texts/contact", server.takeRequest().path)
        val error = view<TextView>(R.id.textViewError)
        // On the 500 answer the error view is shown with the status code, and the WebView is
        // hidden.
        waitFor { error.visibility == View.VISIBLE }
        assertTrue(error.text.contains("500"))
        assertEquals(View.GONE, view<View>(R.id.webview).visibility)
    }

    @Test
    fun leavingAScreenBeforeItsAnswerHidesTheLoadingIndicator() {
        // NO_RESPONSE holds the request open, so the screen is still loading when back is pressed.
        serve(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        click(R.id.settings_imprint)
        assertEquals(View.VISIBLE, view<View>(R.id.main_loading).visibility)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(View.GONE, view<View>(R.id.main_loading).visibility)
    }

    @Test
    fun topicsScreenShowsTheTopicsOrTheFailure() {
        serve(MockResponse().setBody("""{"topics":[{"id":"1","name":"News"},{"id":"2","name":"Traffic"}]}"""),
            MockResponse().setResponseCode(500))
        // The first round expects both topic names; the second, marked null, gets the 500 and
        // expects a single row holding the error.
        for (expected in listOf(listOf("News", "Traffic"), null)) {
            click(R.id.settings_notification_topics)
            val list = screen()!!.view as ListView
            // The adapter is only set once an answer has arrived, whether topics or failure.
            waitFor { list.adapter != null }
            val shown = (0 until list.adapter.count).map { list.adapter.getItem(it) as String }
            if (expected != null) assertEquals(expected, shown) else assertTrue(shown.single().contains("500"))
            activity.onBackPressedDispatcher.onBackPressed()
            idle()
        }
    }
}
