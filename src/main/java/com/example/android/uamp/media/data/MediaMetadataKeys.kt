package com.example.android.uamp.media.data

/**
 * Keys of the values that a [androidx.media3.common.MediaItem] carries in its metadata extras.
 */
enum class MediaMetadataKeys {
    IS_FAVORITE_STREAM,
    IS_AUTO_PLAY_ENABLED,
    SEEK_TO_POSITION,
    AD_LOADING_MODE,
    STATION_NAME,
    STATION_ID,
    SECONDARY_ID,
    MEDIA_ITEM_STREAM_TYPE,
    METADATA_UPDATED;

    val key: String get() = "com.example.android.uamp.media.$name"
}
