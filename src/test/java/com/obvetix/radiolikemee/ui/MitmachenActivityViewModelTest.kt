/*
 * Runs MitmachenActivityViewModel against a MockWebServer under Robolectric; setUp stores the
 * server's URL as base URL and installs a two-section form whose success text is "Thanks", error
 * text "Sorry" and vid 3. Submit results and step events are collected by forever-observed
 * LiveData while idleUntil pumps the main looper, since they arrive asynchronously; the image
 * tests wait instead on a blocking queue filled by the callback.
 */
package com.obvetix.radiolikemee.ui

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.obvetix.radiolikemee.commons.UserPreferences
import com.obvetix.radiolikemee.storage.SettingsStorage
import com.obvetix.radiolikemee.ui.fragments.mitmachen.Element
import com.obvetix.radiolikemee.ui.fragments.mitmachen.Mitmachen
import com.obvetix.radiolikemee.ui.fragments.mitmachen.SimpleCallback
import com.obvetix.regiocastapi.model.Participate
import com.obvetix.regiocastapi.model.login.Profile
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class MitmachenActivityViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val participate = Participate(
        Participate.Data(
            "7", Participate.Attributes("Thanks", "Sorry", 3),
            Participate.Relationships(Participate.Sections(listOf(Participate.Section("a"), Participate.Section("b"))))
        )
    )

    @Before
    fun setUp() {
        server.start()
        SettingsStorage(app).baseUrl = server.url("/").toString()
        Mitmachen.participate = participate
    }

    @After
    fun tearDown() = server.shutdown()

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun submit(vm: MitmachenActivityViewModel, times: Int = 1): MitmachenSubmitResult {
        val results = mutableListOf<MitmachenSubmitResult>()
        vm.submitResultLiveData.observeForever { results += it }
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        repeat(times) { vm.submit(activity, participate) }
        idleUntil { results.isNotEmpty() }
        // single() fails unless exactly one result arrived by then, which with times = 2 checks
        // that the repeat gave no second result.
        return results.single()
    }

    @Test
    fun formFilledPageByPageIsSubmittedOnceAsOneMultipartRequest() {
        UserPreferences.getInstance(app).profile = Profile("user-1", "a@b.c")
        val vm = MitmachenActivityViewModel()
        val steps = mutableListOf<Unit?>()
        // The form has two sections; the first nextStep must post null and the second, made on the
        // last section, Unit.
        vm.nextStepLiveData.observeForever { steps += it }
        vm.addElementToPage(Element.InputTextField("name", "Max"))
        vm.addElementToPage(Element.CheckBox("agree", true))
        vm.nextStep()
        idleUntil { steps.size == 1 }
        vm.addElementToPage(Element.TextArea("story", "Hello"))
        vm.addElement(Element.ProfileData("email", "a@b.c"))
        vm.nextStep()
        idleUntil { steps.size == 2 }
        assertEquals(listOf(null, Unit), steps)
        // The 200 ms body delay keeps the first submit unfinished while the second is made, so the
        // one request counted below shows the second sent nothing.
        server.enqueue(MockResponse().setBody("""{"data":{"id":"9"}}""").setBodyDelay(200, TimeUnit.MILLISECONDS))

        assertEquals(MitmachenSubmitResult.Success("Thanks"), submit(vm, times = 2))

        assertEquals(1, server.requestCount)
        val body = server.takeRequest().body.readUtf8()
        val names = Regex("name=\"([^\"]+)\"").findAll(body).map { it.groupValues[1] }.toList()
        // Four fields the view model adds itself come first, then every element in the order added
        // across both pages, with the one given to addElement last.
        assertEquals(listOf("ua_channel_id", "user_id", "id", "vid", "name", "agree", "story", "email"), names)
        assertTrue(body.contains("user-1") && body.contains("Max") && body.contains("Hello"))
    }

    @Test
    fun emptyAnswerOrFailedCallGivesTheErrorText() {
        server.enqueue(MockResponse())
        server.enqueue(MockResponse().setResponseCode(500))

        // An empty 200 body yields the form's own error text, while the 500 below yields a message
        // holding the status code.
        assertEquals(MitmachenSubmitResult.Failure("Sorry"), submit(MitmachenActivityViewModel()))
        val failed = submit(MitmachenActivityViewModel()) as MitmachenSubmitResult.Failure
        assertTrue(failed.errorMessage!!.contains("500"))
    }

    @Test
    fun imageIsCompressedToTheSharedFileAndAnUnreadableOneFails() {
        val png = File(app.cacheDir, "in.png")
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val results = LinkedBlockingQueue<Any>()
        val callback = object : SimpleCallback<File> {
            override fun onSuccess(result: File) { results += result }
            override fun onError(message: String?) { results += "error" }
        }
        val vm = MitmachenActivityViewModel()

        vm.compressImageAsync(app, Uri.fromFile(png), callback)
        val file = results.poll(5, TimeUnit.SECONDS) as File
        // The result is participate.jpeg in the external cache directory, whatever the input file
        // was called.
        assertEquals(File(app.externalCacheDir, "participate.jpeg"), file)
        assertTrue(file.length() > 0)

        vm.compressImageAsync(app, Uri.fromFile(File(app.cacheDir, "missing.png")), callback)
        // A URI to a missing file reaches onError instead of throwing.
        assertEquals("error", results.poll(5, TimeUnit.SECONDS))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPhotoOfSomeMegabytesIsSavedBelowOneMegabyte() {
        // Random opaque pixels (alpha forced to 255 by or-ing 0xff shl 24) leave JPEG little to
        // squeeze: 1500 × 1500 = 2,250,000 of them.
        val photo = Bitmap.createBitmap(IntArray(2_250_000) { Random.nextInt() or (0xff shl 24) }, 1500, 1500, Bitmap.Config.ARGB_8888)
        val jpeg = File(app.cacheDir, "photo.jpeg")
        jpeg.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        val results = LinkedBlockingQueue<File>()
        MitmachenActivityViewModel().compressImageAsync(app, Uri.fromFile(jpeg), object : SimpleCallback<File> {
            override fun onSuccess(result: File) { results += result }
            override fun onError(message: String?) {}
        })
        // The quality-100 input must exceed 2,000,000 bytes and the result stay at or below
        // 1,000,000, so compression has to cut the size by more than half.
        assertTrue(jpeg.length() > 2_000_000 && results.poll(10, TimeUnit.SECONDS)!!.length() <= 1_000_000)
    }
}
