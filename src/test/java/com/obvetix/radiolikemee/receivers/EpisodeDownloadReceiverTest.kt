/*
 * Checks how EpisodeDownloadReceiver maps result codes to its callback. Code 0 reports progress
 * from extraProgress, or 0 when the bundle is null. Code 1 reports failure. Code 2 produces no
 * event.
 */
package com.obvetix.radiolikemee.receivers

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpisodeDownloadReceiverTest {

    @Test
    fun progressAndFailureReachTheCallback() {
        val events = mutableListOf<String>()
        val receiver = EpisodeDownloadReceiver.create(object : EpisodeDownloadReceiver.Callback {
            override fun onProgress(progress: Int) { events += "progress $progress" }
            override fun onFailure() { events += "failure" }
        })
        receiver.send(0, Bundle().apply { putInt("extraProgress", 40) })
        // A null bundle still reports progress, as 0.
        receiver.send(0, null)
        receiver.send(1, null)
        // Code 2 adds nothing, so the list ends after the failure.
        receiver.send(2, null)
        assertEquals(listOf("progress 40", "progress 0", "failure"), events)
    }
}
