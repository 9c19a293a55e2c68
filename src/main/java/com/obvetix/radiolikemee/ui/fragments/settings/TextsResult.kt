package com.obvetix.radiolikemee.ui.fragments.settings

/**
 * Outcome of loading a text: its HTML, or the failure message.
 */
sealed class TextsResult {
    data class Success(val text: String) : TextsResult()
    data class Failure(val message: String) : TextsResult()
}
