package com.obvetix.radiolikemee.ui

/**
 * Outcome of one submission that finished without an exception.
 */
sealed class MitmachenSubmitResult {
    /**
     * [message] is the success message, if any.
     */
    data class Success(val message: String?) : MitmachenSubmitResult()

    /**
     * [errorMessage] is the error message, or null if none was provided.
     */
    data class Failure(val errorMessage: String?) : MitmachenSubmitResult()

}
