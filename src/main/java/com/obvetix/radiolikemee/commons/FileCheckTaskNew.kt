package com.obvetix.radiolikemee.commons

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class FileCheckTaskNew {

    /**
     * Returns [url] if it answers a HEAD request with HTTP 200, null otherwise.
     */
    suspend fun execute(url: String?): String? = withContext(Dispatchers.IO) {
        if (url != null && isAvailable(url)) {
            url
        } else {
            null
        }
    }

    private fun isAvailable(url: String): Boolean {
        val code = try {
            // This is a static setting, so it also disables redirects for every later
            // HttpURLConnection; a redirect answer therefore counts as unavailable.
            HttpURLConnection.setFollowRedirects(false)
            (URL(url).openConnection() as HttpURLConnection).run {
                requestMethod = "HEAD"
                responseCode
            }
        } catch (e: Exception) {
            Timber.a.a("Error: ", e)
            return false
        }
        return code == HttpURLConnection.HTTP_OK
    }
}
