package com.obvetix.radiolikemee.receivers

import android.os.Bundle
import android.os.ResultReceiver

/**
 * With a null Handler, results are delivered on whatever thread sends them.
 */
class EpisodeDownloadReceiver protected constructor() : ResultReceiver(null) {

    /**
     * This must be assigned before the first result arrives.
     */
    private lateinit var callback: Callback

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        super.onReceiveResult(resultCode, resultData)
        // Result codes other than 0 and 2 are ignored.
        when (resultCode) {
            // download in progress
            0 -> {
                // A missing bundle or key reports 0.
                val progress =
                    resultData?.getInt("extraProgress", 0) ?: 0
                callback.onProgress(progress = progress)
            }
            // download failed
            2 -> {
                callback.onFailure()
            }
        }
    }

    companion object {
        /**
         * The only way to create a receiver, so that its callback is always set.
         */
        fun create(callback: Callback) = EpisodeDownloadReceiver().also { it.callback = callback }
    }

    interface Callback {
        fun onProgress(progress: Int)
        fun onFailure()
    }
}
