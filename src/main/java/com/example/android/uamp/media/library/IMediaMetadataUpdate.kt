package com.example.android.uamp.media.library

import androidx.media3.common.MediaItem

/** The service's side for a [DisplayMetadataUpdater]: read the current item and show new metadata. */
interface IMediaMetadataUpdate {
    val currentMediaItem: MediaItem?
    fun updateCastDisplayMetadata(mediaItem: MediaItem)
    fun isCasting(): Boolean
    fun setNewMediaItem(mediaItem: MediaItem)
}
