package com.example.android.uamp.media.library

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.example.android.uamp.media.R

/**
 * The browse tree over a [MusicSource]. The root "/" holds the streams, the favourites and the
 * podcasts; every item of the source sits under the id that its album names. A podcast whose
 * episodes are not in the source yet holds a non-browsable copy of itself, which tells
 * MusicService to fetch them.
 */
class BrowseTree(private val context: Context, private val musicSource: MusicSource) {

    val podcastRoot = PODCAST_ROOT

    @Volatile
    private var children: Map<String, List<MediaItem>> = emptyMap()

    @Volatile
    private var itemsById: Map<String, MediaItem> = emptyMap()

    fun get(parentId: String): List<MediaItem>? = children[parentId]

    /** The first item of that id: a station before its favourite copy. */
    fun getMediaItemByMediaId(mediaId: String): MediaItem? = itemsById[mediaId]

    /** Builds the tree again from the source. */
    fun initMusicSource() {
        val folders = listOf(
            folder(STREAMS_ROOT, R.string.media_streams),
            folder(FAVOURITE_ROOT, R.string.media_favourites),
            folder(PODCAST_ROOT, R.string.media_podcasts)
        )
        val groups = musicSource.groupBy { it.mediaMetadata.albumTitle?.toString().orEmpty() }
        val unfetchedPodcasts = groups[PODCAST_ROOT].orEmpty().filter { it.mediaId !in groups }.associate {
            it.mediaId to listOf(it.buildUpon().setMediaMetadata(it.mediaMetadata.buildUpon().setIsBrowsable(false).build()).build())
        }
        children = mapOf("/" to folders) + folders.associate { it.mediaId to emptyList<MediaItem>() } + groups + unfetchedPodcasts
        itemsById = (folders + musicSource).reversed().associateBy { it.mediaId }
    }

    private fun folder(id: String, titleResId: Int) = MediaItem.Builder()
        .setMediaId(id)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(context.getString(titleResId))
                .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                .setIsBrowsable(true)
                .setIsPlayable(false)
                .build()
        )
        .build()

    companion object {
        /** The album of the stations, the favourites and the podcasts: the id of their folder. */
        const val STREAMS_ROOT = "streams_root/"
        const val FAVOURITE_ROOT = "favorite_root/"
        const val PODCAST_ROOT = "podcast_root"
    }
}
