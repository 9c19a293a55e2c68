package com.obvetix.radiolikemee.util

object WebViewUtils {

    /**
     * The encoding of the HTML that the app hands its WebViews.
     */
    @JvmStatic
    fun getEncoding(): String = "UTF-8"
}
