package com.obvetix.radiolikemee

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.obvetix.radiolikemee.ui.fragments.sleep.SleepData

/**
 * Holds the sleep channel selected in the list, for its screen to observe.
 */
class MainViewModel : ViewModel() {

    private val _selectedSleep = MutableLiveData<SleepData>()
    val selectedSleep: LiveData<SleepData> = _selectedSleep

    fun selectSleep(data: SleepData) {
        _selectedSleep.value = data
    }
}
