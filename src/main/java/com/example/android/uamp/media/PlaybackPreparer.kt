package com.example.android.uamp.media

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import com.example.android.uamp.media.data.accessors.MediaItemAccessor
import com.example.android.uamp.media.library.MusicSource
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Prepares the items that [MusicService] sets on its player. Lookup and playlist follow
 * [MusicSourceRules]; an item whose ad loading mode asks for an ad gets the [AdLoader]'s ad right
 * before it.
 */
internal class PlaybackPreparer(
    private val context: Context,
    musicSource: MusicSource,
    private val adLoader: AdLoader,
    playerProvider: () -> Player,
    private val currentItems: MutableList<MediaItem>
) : MusicSourceRules(musicSource) {

    /** Returns [playlist] with the ad, if one loads, at [startIndex]; the result becomes the current items. */
    suspend fun onPrepareFromMedia(
        mediaItemAccessor: MediaItemAccessor?,
        session: MediaSession,
        playlist: List<MediaItem>,
        startIndex: Int,
        startPositionMs: Long
    ): List<MediaItem> {
        val adLoadingMode = mediaItemAccessor?.adLoadingMode
        val ad = if (adLoadingMode == null || adLoadingMode == 0) null else loadAd(mediaItemAccessor.mediaItem, adLoadingMode)
        val items = if (ad == null) playlist else playlist.toMutableList().apply { add(startIndex.coerceIn(0, size), ad) }
        currentItems.clear()
        currentItems.addAll(items)
        return items
    }

    private suspend fun loadAd(mediaItem: MediaItem, adLoadingMode: Int): MediaItem? = suspendCancellableCoroutine {
        adLoader.loadAd(context, mediaItem, adLoadingMode, object : AdLoader.Callback {
            override fun onAdLoaded(ad: MediaItem?, skipAd: Boolean) {
                it.resume(ad?.takeIf { ad -> !skipAd && MediaItemAccessor.mediaItemAccessor(ad).isAdMedia })
            }
        })
    }
}
