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
            // Redirects are off for this connection only; a redirect answer counts as unavailable.
            (URL(url).openConnection() as HttpURLConnection).run {
                try {
                    instanceFollowRedirects = false
                    requestMethod = "HEAD"
                    responseCode
                } finally {
                    disconnect()
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Error: ")
            return false
        }
        return code == HttpURLConnection.HTTP_OK
    }
}
