/*
 * Rewrites the current media item's title and artist with the now-playing data that the API
 * returns for its station. Each playback start calls onPlaybackStarted, but startedMediaId lets
 * only the first start of a given item through. onPlaybackPause and onPlaybackStopped clear that
 * field, so the next start fetches again. The fetch runs on the IO dispatcher inside a main-thread
 * scope. Its answer is applied on the main thread through the IMediaMetadataUpdate passed in, and
 * then only if the same item is still current; that object also refreshes a cast display.
 */
package com.obvetix.radiolikemee.music

import android.content.Context
import androidx.media3.common.MediaItem
import com.example.android.uamp.media.data.accessors.MediaItemAccessor
import com.example.android.uamp.media.library.DisplayMetadataUpdater
import com.example.android.uamp.media.library.IMediaMetadataUpdate
import com.example.android.uamp.media.state.PlayerPlayState
import com.obvetix.radiolikemee.http.RestApiNew
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows what is on air: once a station starts playing, its now-playing title and artist from the
 * API become those of the current item. Started again after a pause or a stop.
 */
class NowPlayingMetadataUpdater(private val update: IMediaMetadataUpdate) : DisplayMetadataUpdater {

    /**
     * Coroutines launched here resume on the main thread after the IO call, so update is only
     * touched there.
     */
    private val scope = MainScope()
    private var startedMediaId: String? = null

    override fun onPlaybackStarted(context: Context, mediaItem: MediaItem, playerPlayState: PlayerPlayState) {
        // Items without a station id are left as they are and do not change startedMediaId.
        val stationId = MediaItemAccessor.mediaItemAccessor(mediaItem).stationId ?: return
        // A second start of the same item, with no pause or stop in between, fetches nothing.
        if (mediaItem.mediaId == startedMediaId) return
        startedMediaId = mediaItem.mediaId
        scope.launch {
            // getNowPlaying gives a Result; a failure becomes null and the item stays unchanged.
            val nowPlaying = withContext(Dispatchers.IO) { RestApiNew.getInstance(context).getNowPlaying(stationId) }.getOrNull()
            // Playback may move on during the fetch; if another item is current by then, the
            // answer is dropped.
            val current = update.currentMediaItem?.takeIf { it.mediaId == mediaItem.mediaId }
            if (nowPlaying == null || current == null) return@launch
            // A missing title keeps the item's own title, while the artist is set as returned,
            // null included.
            val metadata = current.mediaMetadata.buildUpon()
                .setTitle(nowPlaying.title ?: current.mediaMetadata.title)
                .setArtist(nowPlaying.artist)
                .build()
            val newMediaItem = current.buildUpon().setMediaMetadata(metadata).build()
            update.setNewMediaItem(newMediaItem)
            if (update.isCasting()) {
                update.updateCastDisplayMetadata(newMediaItem)
            }
        }
    }

    override fun onPlaybackPause(context: Context, mediaItem: MediaItem) {
        startedMediaId = null
    }

    override fun onPlaybackStopped(context: Context, mediaItem: MediaItem) {
        startedMediaId = null
    }
}
