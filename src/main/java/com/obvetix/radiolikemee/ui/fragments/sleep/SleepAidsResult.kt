/*
 * Outcome of loading sleep aids: either the list of entries or an error message.
 */
package com.obvetix.radiolikemee.ui.fragments.sleep

import com.obvetix.regiocastapi.model.SleepAidsEntry

sealed class SleepAidsResult {
    data class Success(val data: List<SleepAidsEntry>) : SleepAidsResult()
    data class Failure(val errorMessage: String) : SleepAidsResult()
}
