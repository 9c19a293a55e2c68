/*
 * Reports an asynchronous result to onSuccess, or a possibly null message to onError.
 */
package com.obvetix.radiolikemee.ui.fragments.mitmachen

interface SimpleCallback<T> {
    fun onSuccess(result: T)
    fun onError(message: String?)
}
