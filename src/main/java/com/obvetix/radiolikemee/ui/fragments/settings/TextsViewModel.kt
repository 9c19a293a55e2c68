/*
 * Exposes a single LiveData of TextsResult. loadTexts fetches on the IO dispatcher inside
 * viewModelScope, so leaving the screen cancels a pending fetch, then posts a Success or a
 * Failure. A failure without a message falls back to the exception's toString.
 */
package com.obvetix.radiolikemee.ui.fragments.settings

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obvetix.radiolikemee.http.RestApiNew
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent

/**
 * Loads a text from the API off the main thread; an empty body is an empty text.
 */
class TextsViewModel : ViewModel() {

    /**
     * The application Context is injected through Koin, because a plain ViewModel has no Context
     * of its own.
     */
    private val context: Context by KoinJavaComponent.inject(Context::class.java)
    private val result = MutableLiveData<TextsResult>()
    val textsResult: LiveData<TextsResult> = result

    fun loadTexts(textType: TextType) {
        viewModelScope.launch(Dispatchers.IO) {
            // postValue is needed because this runs on an IO thread; a later call replaces the
            // earlier result.
            RestApiNew.getInstance(context).getText(textType.type)
                .onSuccess { result.postValue(TextsResult.Success(it.orEmpty())) }
                .onFailure { result.postValue(TextsResult.Failure(it.message ?: it.toString())) }
        }
    }
}
