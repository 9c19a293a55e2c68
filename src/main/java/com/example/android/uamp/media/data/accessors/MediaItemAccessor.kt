package com.example.android.uamp.media.data.accessors

import android.media.browse.MediaBrowser
import android.os.Bundle
import androidx.media3.common.MediaItem
import com.example.android.uamp.media.data.MediaMetadataKeys

/**
 * Reads the values of a [MediaItem] from the item, its metadata and the metadata extras
 * ([MediaMetadataKeys]).
 */
class MediaItemAccessor private constructor(val mediaItem: MediaItem) {

    private val extras: Bundle get() = mediaItem.mediaMetadata.extras ?: Bundle.EMPTY

    val id: String get() = mediaItem.mediaId
    val mediaId: String get() = mediaItem.mediaId
    val secondaryId: String? get() = extras.getString(MediaMetadataKeys.SECONDARY_ID.key)
    val album: String? get() = mediaItem.mediaMetadata.albumTitle?.toString()
    val trackNumber: Int get() = mediaItem.mediaMetadata.trackNumber ?: 0

    /** "STREAM", "FAVOURITE_STREAM" or "PODCAST"; null for folders and ads. */
    val mediaItemStreamType: String? get() = extras.getString(MediaMetadataKeys.MEDIA_ITEM_STREAM_TYPE.key)
    val stationId: String? get() = extras.getString(MediaMetadataKeys.STATION_ID.key)

    /** An item from the favourites counts as a favourite stream unless its extras say otherwise. */
    val isFavoriteStream: Boolean
        get() = extras.getBoolean(MediaMetadataKeys.IS_FAVORITE_STREAM.key, mediaItemStreamType == "FAVOURITE_STREAM")

    /** null when the item holds no ad loading mode. */
    val adLoadingMode: Int?
        get() = MediaMetadataKeys.AD_LOADING_MODE.key.let { if (extras.containsKey(it)) extras.getInt(it) else null }
    val isAutoPlayEnabled: Boolean get() = extras.getBoolean(MediaMetadataKeys.IS_AUTO_PLAY_ENABLED.key)
    val isAdMedia: Boolean get() = mediaId.startsWith("vast_")
    val mediaType: Int? get() = mediaItem.mediaMetadata.mediaType
    val isPlayable: Boolean? get() = mediaItem.mediaMetadata.isPlayable
    val isBrowsable: Boolean? get() = mediaItem.mediaMetadata.isBrowsable

    /** Browser flags: browsable, playable. */
    val flag: Int get() = (if (isBrowsable == true) MediaBrowser.MediaItem.FLAG_BROWSABLE else 0) or
        (if (isPlayable == true) MediaBrowser.MediaItem.FLAG_PLAYABLE else 0)

    companion object {
        fun mediaItemAccessor(mediaItem: MediaItem) = MediaItemAccessor(mediaItem)
    }
}
