/*
 * Checks that FileCheckTaskNew.execute sends a HEAD request and returns the URL only for a 200. It
 * returns null for a 404, a redirect, a null URL or an unreachable server.
 */
package com.obvetix.radiolikemee.commons

import java.net.HttpURLConnection
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FileCheckTaskNewTest {

    @Test
    fun urlIsAvailableOnlyOnHttp200() = runBlocking {
        val server = MockWebServer()
        // One queued response per request, in order: 200, then 404, then 302, then a 200 that is
        // only reached if the redirect is followed. The third call is null, so that last response
        // is never fetched.
        server.enqueue(MockResponse())
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "/file"))
        server.enqueue(MockResponse())
        val url = server.url("/file").toString()
        val task = FileCheckTaskNew()

        assertEquals(url, task.execute(url))
        assertEquals("HEAD", server.takeRequest().method)
        assertNull(task.execute(url))
        // The redirect is not followed, and other connections still follow theirs.
        assertNull(task.execute(url))
        // Global redirect following is still on, so the task turns redirects off on its own
        // connection only.
        assertTrue(HttpURLConnection.getFollowRedirects())
        assertNull(task.execute(null))
        server.shutdown()
        // After shutdown the connection fails, and execute returns null instead of throwing.
        assertNull(task.execute(url))
    }
}
