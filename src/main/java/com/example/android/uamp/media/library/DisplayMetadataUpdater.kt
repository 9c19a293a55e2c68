package com.example.android.uamp.media.library

import android.content.Context
import androidx.media3.common.MediaItem
import com.example.android.uamp.media.state.PlayerPlayState

/** Hears the play state of the current item, e.g. to show what is on air. */
interface DisplayMetadataUpdater {
    fun onPlaybackStarted(context: Context, mediaItem: MediaItem, playerPlayState: PlayerPlayState)
    fun onPlaybackPause(context: Context, mediaItem: MediaItem) {}
    fun onPlaybackBuffering(context: Context, mediaItem: MediaItem) {}
    fun onPlaybackStopped(context: Context, mediaItem: MediaItem) {}
}
