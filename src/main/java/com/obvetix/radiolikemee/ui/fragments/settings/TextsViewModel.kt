package com.obvetix.radiolikemee.ui.fragments.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.obvetix.radiolikemee.http.RestApiNew
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Loads a text from the API off the main thread; an empty body is an empty text.
 */
class TextsViewModel(application: Application) : AndroidViewModel(application) {

    private val result = MutableLiveData<TextsResult>()
    val textsResult: LiveData<TextsResult> = result

    fun loadTexts(textType: TextType) {
        viewModelScope.launch(Dispatchers.IO) {
            RestApiNew.getInstance(getApplication()).getText(textType.type)
                .onSuccess { result.postValue(TextsResult.Success(it.orEmpty())) }
                .onFailure { result.postValue(TextsResult.Failure(it.message ?: it.toString())) }
        }
    }
}
