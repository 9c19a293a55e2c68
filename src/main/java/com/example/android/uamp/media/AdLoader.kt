package com.example.android.uamp.media

import android.content.Context
import androidx.media3.common.MediaItem

/** Loads the ad that plays before an item. */
interface AdLoader {
    fun isIndividual(mediaItem: MediaItem): Boolean
    fun setWebSocketConnectionPlayTypeFor(mediaItem: MediaItem)
    fun startWebSocketConnectionAsync(mediaItem: MediaItem, then: () -> Unit)
    fun loadAd(context: Context, mediaItem: MediaItem, adLoadingMode: Int, callback: Callback)

    /** The ad has played. */
    fun adIsOver()

    interface Callback {
        /** [ad] is null, or [skipAd] is true, when no ad plays. */
        fun onAdLoaded(ad: MediaItem?, skipAd: Boolean)
    }
}
