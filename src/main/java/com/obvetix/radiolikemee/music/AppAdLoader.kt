package com.obvetix.radiolikemee.music

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.example.android.uamp.media.AdLoader
import com.obvetix.radiolikemee.R
import com.obvetix.radiolikemee.http.RestApiNew

/**
 * Stand-in for the ad service (ad services are not rebuilt): an ad loading mode that asks for an
 * ad (above 0) gets one "vast_" item whose audio is `<base url>ads/ad.wav`, which the API stand-in
 * serves; any other mode skips the ad. There are no individual (web socket) streams.
 */
class AppAdLoader : AdLoader {

    override fun isIndividual(mediaItem: MediaItem) = false

    override fun setWebSocketConnectionPlayTypeFor(mediaItem: MediaItem) {}

    override fun startWebSocketConnectionAsync(mediaItem: MediaItem, then: () -> Unit) = then()

    override fun loadAd(context: Context, mediaItem: MediaItem, adLoadingMode: Int, callback: AdLoader.Callback) {
        if (adLoadingMode <= 0) return callback.onAdLoaded(null, true)
        val ad = MediaItem.Builder()
            .setMediaId("vast_${mediaItem.mediaId}")
            .setUri("${RestApiNew.getInstance(context).baseUrl}ads/ad.wav")
            .setMediaMetadata(MediaMetadata.Builder().setTitle(context.getString(R.string.media_ad_title)).setIsPlayable(true).build())
            .build()
        callback.onAdLoaded(ad, false)
    }

    override fun adIsOver() {}
}
