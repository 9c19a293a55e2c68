/*
 * Collects a multi-page participation form and submits it as one multipart request, and also
 * compresses a chosen image off the main thread. The number of pages comes from the section list
 * in the shared Mitmachen participate data. It is read once in init, so that data must be present
 * before this ViewModel is created. Screens add answers to the current page with addElementToPage,
 * and profile answers with addElement. nextStep advances the page. submit flattens all stored
 * elements into form parts, sends them on the IO dispatcher and emits a MitmachenSubmitResult. UI
 * feedback leaves through LiveData and SharedFlow streams.
 */
package com.obvetix.radiolikemee.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope

import com.obvetix.radiolikemee.airship.AirShipUtils
import com.obvetix.radiolikemee.commons.UserPreferences
import com.obvetix.radiolikemee.http.RestApiNew
import com.obvetix.radiolikemee.ui.fragments.mitmachen.Element
import com.obvetix.radiolikemee.ui.fragments.mitmachen.Mitmachen
import com.obvetix.radiolikemee.ui.fragments.mitmachen.SimpleCallback
import com.obvetix.regiocastapi.model.Participate
import com.urbanairship.Airship

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import timber.log.Timber

class MitmachenActivityViewModel : ViewModel() {
    /**
     * A single thread runs image compressions one at a time, in the order they were queued.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mitmachen = Mitmachen

    /**
     * Index into sections that receives new page elements; only nextStep moves it forward.
     */
    var page: Int = 0
    /**
     * A null value means the form moved to the next page; Unit means the last page was already
     * showing.
     */
    private val nextStepEvent = MutableLiveData<Unit?>()
    val nextStepLiveData: LiveData<Unit?> = nextStepEvent
    private val participateEvent = MutableLiveData<Participate?>()
    val participateLiveData: LiveData<Participate?> = participateEvent
    private val messageEvent = MutableLiveData<String?>()
    val messageLiveData: LiveData<String?> = messageEvent
    /**
     * This SharedFlow has no replay, and asLiveData collects only while the LiveData has an active
     * observer, so a result emitted with no observer is dropped.
     */
    private val submitResultFlow = MutableSharedFlow<MitmachenSubmitResult>()
    val submitResultLiveData: LiveData<MitmachenSubmitResult> = submitResultFlow.asLiveData()

    private val sections: MutableList<MutableList<Element>> = mutableListOf()
    private val profileElements: MutableList<Element> = mutableListOf()

    /**
     * Creates one empty list per section, so the indices of sections match page numbers. If
     * participate or its sections are missing, sections stays empty and addElementToPage throws
     * IndexOutOfBoundsException.
     */
    init {
        mitmachen.participate?.data?.relationships?.sections?.data?.forEach {
            sections.add(mutableListOf())
        }
    }

    /**
     * Set while a submission is running, so a second submit call returns early.
     */
    private val submitting = AtomicBoolean(false)

    private val progressVisibilityState = MutableSharedFlow<Boolean>()
    val progressVisibilityFlow: SharedFlow<Boolean> = progressVisibilityState

    fun setProgressVisibility(visible: Boolean){
        viewModelScope.launch {
            progressVisibilityState.emit(visible)
        }
    }

    /**
     * postValue may be called from any thread; if several posts happen before the main thread
     * runs, only the last one is delivered.
     */
    fun setParticipate(participate: Participate?) {
        participateEvent.postValue(participate)
    }

    fun setMessage(message: String?) {
        messageEvent.postValue(message)
    }

    fun submit(activity: AppCompatActivity, participate: Participate?) {
        // getAndSet checks and sets the flag in one atomic step, so two fast taps cannot both
        // start a request; the finally block clears the flag.
        if (submitting.getAndSet(true)) return // Prevent multiple submissions

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val formData = buildFormData(activity)
                val result = RestApiNew.getInstance(activity).submitParticipation(activity, formData.build())
                // There are three outcomes: success with a body yields Success carrying the form's
                // successMessage; success with a null body yields Failure with the form's
                // errorMessage; a failed result yields Failure with the exception message or
                // "Unknown error".
                if (result.isSuccess) {
                    val resp = result.getOrNull()
                    if (resp != null){
                        submitResultFlow.emit(MitmachenSubmitResult.Success(participate?.data?.attributes?.successMessage))
                    }else{
                        submitResultFlow.emit(MitmachenSubmitResult.Failure(participate?.data?.attributes?.errorMessage))
                    }
                }else{
                    submitResultFlow.emit(MitmachenSubmitResult.Failure(result.exceptionOrNull()?.message ?: "Unknown error"))
                }
            } catch (e: Exception) {
                // Exceptions are logged and reported as a failure.
                Timber.d(e)
                submitResultFlow.emit(MitmachenSubmitResult.Failure(e.message ?: "Unknown error"))
            } finally {
                // Runs whether the request succeeded, failed or threw, so the form can be
                // submitted again.
                submitting.set(false)
            }
        }
    }

    /**
     * Parts are added in a fixed order: channel id, optional user_id, id, vid, then page answers
     * in section order, then profile answers. Because vid is nullable, vid.toString() sends the
     * text "null" when it is missing.
     */
    private fun buildFormData(activity: AppCompatActivity): MultipartBody.Builder {
        return MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addFormDataPart("ua_channel_id", getUaChannelId())
            addUserIdPart(activity, this)
            addFormDataPart("id", participateId ?: "")
            addFormDataPart("vid", vid.toString())
            addPageElements(this)
            addProfileElements(this)
        }
    }

    /**
     * Returns an empty string when Airship is not ready or has no channel id yet.
     */
    private fun getUaChannelId(): String {
        return if (AirShipUtils.isAirshipReady()) {
            Airship.shared().channel.id ?: ""
        } else ""
    }

    /**
     * The user_id part is left out entirely without a stored profile; a profile with a null userId
     * sends an empty value.
     */
    private fun addUserIdPart(activity: AppCompatActivity, builder: MultipartBody.Builder) {
        val profile = UserPreferences.getInstance(activity).profile
        if (profile != null) {
            builder.addFormDataPart("user_id", profile.userId ?: "")
        }
    }

    /**
     * Read on each access from the shared Mitmachen data, so it reflects that data at submit time.
     */
    private val participateId
        get() = mitmachen.participate?.data?.id


    private val vid get() = mitmachen.participate?.data?.attributes?.vid

    /**
     * Pages are walked in index order and elements in the order they were added. Element types not
     * matched here are only logged and send nothing.
     */
    private fun addPageElements(builder: MultipartBody.Builder) {
        sections.forEach { pageList ->
            pageList.forEach { element ->
                when (element) {
                    is Element.CheckBox -> addCheckBoxPart(element, builder)
                    is Element.AudioUpload -> addAudioUploadPart(element, builder)
                    is Element.DataPrivacy -> addDataPrivacyPart(element, builder)
                    is Element.DropdownList -> addDropdownListPart(element, builder)
                    is Element.ImageUpload -> addImageUploadPart(element, builder)
                    is Element.InputTextField -> addInputTextFieldPart(element, builder)
                    is Element.RadioBox -> addRadioBoxPart(element, builder)
                    is Element.TextArea -> addTextAreaPart(element, builder)
                    else -> Timber.d("Add Element ListToMultiPart | unsupported element type: $element")
                }
            }
        }
    }

    private fun addProfileElements(builder: MultipartBody.Builder) {
        profileElements.forEach {
            when (it) {
                is Element.ProfileData -> addProfileDataPart(it, builder)
                is Element.UpdateProfile -> addUpdateProfilePart(it, builder)
                else -> Timber.d("MitmachenActivity: elementListProfile ${it.key}")
            }
        }
    }

    /**
     * Each text part is sent without a filename, so it arrives as a plain form field. A null key
     * skips the element. The value goes through toString(), so the server receives its text form.
     */
    private fun addTextAreaPart(element: Element.TextArea, builder: MultipartBody.Builder) {
        element.key?.let {
            val body = element.value.toString()
                .toRequestBody("text/plain".toMediaTypeOrNull())
            builder.addFormDataPart(it, null, body)
        }
    }

    private fun addRadioBoxPart(element: Element.RadioBox, builder: MultipartBody.Builder) {
        element.key?.let {
            val body = element.value.toString()
                .toRequestBody("text/plain".toMediaTypeOrNull())
            builder.addFormDataPart(it, null, body)
        }
    }

    private fun addInputTextFieldPart(
        element: Element.InputTextField,
        builder: MultipartBody.Builder
    ) {
        element.key?.let {
            val body = element.value.toString()
                .toRequestBody("text/plain".toMediaTypeOrNull())
            builder.addFormDataPart(it, null, body)
        }
    }

    /**
     * The value is an already prepared File, such as the output of compressImageAsync. Its name
     * becomes the upload filename, and a null file adds no part.
     */
    private fun addImageUploadPart(element: Element.ImageUpload, builder: MultipartBody.Builder) {
        element.key?.let { key ->
            element.value?.let { file ->
                val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
                builder.addFormDataPart(key, file.name, requestFile)
            }
        }
    }

    private fun addDropdownListPart(element: Element.DropdownList, builder: MultipartBody.Builder) {
        element.key?.let {
            val body = element.value.toString()
                .toRequestBody("text/plain".toMediaTypeOrNull())
            builder.addFormDataPart(it, null, body)
        }
    }

    private fun addDataPrivacyPart(element: Element.DataPrivacy, builder: MultipartBody.Builder) {
        element.key?.let {
            val body = element.value.toString()
                .toRequestBody("text/plain".toMediaTypeOrNull())
            builder.addFormDataPart(it, null, body)
        }
    }

    /**
     * Here the value is a file path, not a File. OkHttp reads the file only when the request body
     * is written, so the file must still exist while the request is sent.
     */
    private fun addAudioUploadPart(element: Element.AudioUpload, builder: MultipartBody.Builder) {
        element.key?.let { key ->
            element.value?.let { path ->
                val file = File(path)
                val requestFile = file.asRequestBody("audio/mp3".toMediaTypeOrNull())
                builder.addFormDataPart(key, file.name, requestFile)
            }
        }
    }

    private fun addCheckBoxPart(element: Element.CheckBox, builder: MultipartBody.Builder) {
        element.key?.let {
            val body = element.value.toString()
                .toRequestBody("text/plain".toMediaTypeOrNull())
            builder.addFormDataPart(it, null, body)
        }
    }

    private fun addProfileDataPart(element: Element.ProfileData, builder: MultipartBody.Builder) {
        element.key?.let {
            val body = element.value.toString()
                .toRequestBody("text/plain".toMediaTypeOrNull())
            builder.addFormDataPart(it, null, body)
        }
    }

    private fun addUpdateProfilePart(element: Element.UpdateProfile, builder: MultipartBody.Builder) {
        element.key?.let {
            val body = element.value.toString()
                .toRequestBody("text/plain".toMediaTypeOrNull())
            builder.addFormDataPart(it, null, body)
        }
    }

    /**
     * With three sections: from page 0 it goes to 1 and posts null, from 1 it goes to 2 and posts
     * null, and on page 2 it posts Unit. The !! throws NullPointerException when the section list
     * is absent.
     */
    fun nextStep() {
        if (page < mitmachen.participate?.data?.relationships?.sections?.data?.size!! - 1) {
            page++
            nextStepEvent.postValue(null)
        } else {
            nextStepEvent.postValue(Unit)
        }
    }

    /**
     * Adds to whichever page is current, so callers must add a page's answers before calling
     * nextStep.
     */
    fun addElementToPage(element: Element) {
        sections[page].add(element)
    }

    fun addElement(element: Element) {
        profileElements.add(element)
    }

    /**
     * The callback is invoked on the executor thread, not on the main thread.
     */
    fun compressImageAsync(context: Context, uri: Uri, callback: SimpleCallback<File>) {
        executor.execute {
            compressAndSaveImage(context, uri, callback)
        }
    }

    private fun compressAndSaveImage(context: Context, uri: Uri, callback: SimpleCallback<File>) {
        try {
            val compressedFile = File("${context.externalCacheDir?.absolutePath}/participate.jpeg")

            val inputStream = context.contentResolver.openInputStream(uri)
            // If the stream cannot be decoded, the bitmap is null and the compress call below
            // throws. That exception is caught and reported through onError.
            val originalBitmap = inputStream.use { BitmapFactory.decodeStream(it) }

            val byteArrayOutputStream = ByteArrayOutputStream()
            // The first attempt encodes at quality 100; the loop below runs only when that result
            // is too large.
            originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
            var options = 90

            // Lower the JPEG quality until the encoded image is below the 1 MB size limit or quality 0
            // has been tried
            while (byteArrayOutputStream.toByteArray().size > 1000000 && options >= 0) {
                byteArrayOutputStream.reset()
                originalBitmap.compress(Bitmap.CompressFormat.JPEG, options, byteArrayOutputStream)
                options -= 10
            }

            // The same filename is used every time, so each compression overwrites the previous
            // output file.
            FileOutputStream(compressedFile).use { fileOutputStream ->
                fileOutputStream.write(byteArrayOutputStream.toByteArray())
                fileOutputStream.flush()
            }

            // Reached only after the file was written and closed.
            callback.onSuccess(compressedFile)
        } catch (e: Exception) {
            callback.onError(e.localizedMessage)
        }
    }

    /**
     * Reads the shared Mitmachen data directly, not the value last posted through setParticipate.
     */
    fun getParticipate(): Participate? = mitmachen.participate

    override fun onCleared() {
        // shutdown lets queued compressions finish but refuses new ones; a compressImageAsync call
        // after this throws RejectedExecutionException.
        executor.shutdown()
    }
}
