/*
 * Copies a MediaItem with changed metadata extras. builderFrom runs a block in a
 * MediaItemExtrasScope over a copy of the item's extras and then rebuilds the item around that
 * copy, so the original item and its Bundle are left as they were; mediaItemFrom also calls build.
 */
package com.example.android.uamp.media.data

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem

/** Scope of [builderFrom] and [mediaItemFrom]: sets values in a copy of the item's metadata extras. */
class MediaItemExtrasScope(private val item: MediaItem) {

    /**
     * Bundle's copy constructor makes a shallow copy. An item without extras starts from a copy of
     * Bundle.EMPTY, so the setters never write into the shared empty bundle.
     */
    internal val extras = Bundle(item.mediaMetadata.extras ?: Bundle.EMPTY)

    /**
     * Read from the original item, so nothing in the block can change it.
     */
    val albumArtUri: Uri? get() = item.mediaMetadata.artworkUri
    val artworkUriString: String? get() = albumArtUri?.toString()

    fun setSeekToPosition(positionMs: Long) = extras.putLong(MediaMetadataKeys.SEEK_TO_POSITION.key, positionMs)

    fun setAdLoadingMode(mode: Int?) {
        // Null removes the key, so MediaItemAccessor.adLoadingMode reads null again instead of 0.
        if (mode == null) extras.remove(MediaMetadataKeys.AD_LOADING_MODE.key) else extras.putInt(MediaMetadataKeys.AD_LOADING_MODE.key, mode)
    }

    fun setFavoriteStream(value: Boolean) = extras.putBoolean(MediaMetadataKeys.IS_FAVORITE_STREAM.key, value)

    fun setAutoPlayEnabled(value: Boolean) = extras.putBoolean(MediaMetadataKeys.IS_AUTO_PLAY_ENABLED.key, value)

    fun setMetadataUpdated(value: Boolean) = extras.putBoolean(MediaMetadataKeys.METADATA_UPDATED.key, value)
}

/** A builder of a copy of [item] whose metadata extras [block] has changed. */
fun builderFrom(item: MediaItem, block: MediaItemExtrasScope.() -> Unit): MediaItem.Builder {
    val scope = MediaItemExtrasScope(item).apply(block)
    // Only the extras are replaced; buildUpon carries over every other metadata field and the
    // item's own fields.
    return item.buildUpon().setMediaMetadata(item.mediaMetadata.buildUpon().setExtras(scope.extras).build())
}

fun mediaItemFrom(item: MediaItem, block: MediaItemExtrasScope.() -> Unit): MediaItem = builderFrom(item, block).build()
