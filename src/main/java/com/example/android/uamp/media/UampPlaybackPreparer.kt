package com.example.android.uamp.media

import android.content.Context
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.session.MediaSession

import com.example.android.uamp.media.data.MediaMetadataKeys
import com.example.android.uamp.media.data.accessors.MediaItemAccessor
import com.example.android.uamp.media.library.MusicSource
import com.example.android.uamp.media.log.CrashlyticsLogHelper

/**
 * The lookup and playlist rules over a [MusicSource], shared by [UampPlaybackPreparer] and
 * [PlaybackPreparer].
 */
internal open class MusicSourceRules(private val musicSource: MusicSource) {

    /**
     * Builds a playlist based on a [MediaItem].
     *
     * Takes all items sharing the item's album and stream type and, if requested, sorts them
     * by their track number.
     *
     * @param item [MediaItem] to base the playlist on.
     * @return a [List] of [MediaItem]s that were sorted by track number.
     */
    fun buildPlaylist(item: MediaItem?, sortUpcomingAndPlayed: Boolean = true): List<MediaItem> {
        // A null item yields an empty playlist.
        val mediaItemAccessor = item?.let { MediaItemAccessor.mediaItemAccessor(it) } ?: return emptyList()

        return musicSource
            .map {
                MediaItemAccessor.mediaItemAccessor(it)
            }
            .filter {
                // In this sample app, each album is a "group" of items.
                val albumMatch = (it.album == mediaItemAccessor.album)
                val streamTypeMatch = (it.mediaItemStreamType == mediaItemAccessor.mediaItemStreamType)

                albumMatch && streamTypeMatch
            }
            .toMutableList()
            .apply {
                // Favourite streams pass false and keep musicSource order.
                if (sortUpcomingAndPlayed) {
                    // Sort by track number.
                    sortBy { it.trackNumber }
                }
            }
            .run {
                // Find the index of the item that'll be playing for the initial load.
                val initialWindowIndex = indexOfFirst { it.id == mediaItemAccessor.id }
                // Replace it with the provided item.
                if (initialWindowIndex >= 0) {
                    // The requested item replaces its group copy, so its own metadata is played.
                    // If its id is not in the group, the playlist lacks it.
                    this[initialWindowIndex] = mediaItemAccessor
                }
                map { it.mediaItem }
            }

    }

    /**
     * Returns the first match in musicSource order: by condition, else by secondaryId. Returns
     * null if neither matches.
     */
    fun filterMusicSourceByIdThenSecondId(mediaId: String, condition: (MediaItemAccessor) -> Boolean): MediaItem? {
        val accessors = musicSource.map { MediaItemAccessor.mediaItemAccessor(it) }

        //Find by Id, else by Secondary Id
        val mediaItem = accessors.firstOrNull(condition) ?: accessors.firstOrNull { mediaItem -> mediaItem.secondaryId == mediaId }

        return mediaItem?.mediaItem
    }

    fun findMediaItemById(mediaId: String, isFavouriteStream: Boolean): MediaItem? {
        // For favourites, an id match also has to be a FAVOURITE_STREAM item. The secondaryId
        // fallback ignores stream type.
        return if (isFavouriteStream) {
            // Don't allow Favorite Songs to be replaced by "primary" occurrences
            filterMusicSourceByIdThenSecondId(
                mediaId,
                { mediaItem ->
                    mediaItem.id == mediaId && mediaItem.mediaItemStreamType == FAVOURITE_STREAM
                }
            )
        } else {
            filterMusicSourceByIdThenSecondId(
                mediaId,
                { mediaItem ->
                    mediaItem.id == mediaId
                }
            )
        }
    }

    companion object {
        private const val FAVOURITE_STREAM = "FAVOURITE_STREAM"
    }
}

/**
 * A class that implements the media session callbacks that a media controller may invoke in
 * [MediaSession.Callback]. This is Uamp's implementation of a [MediaSession.Callback].
 *
 * @param musicSource reference to a [MusicSource] that can fetch audio sources for different
 * [MediaItem]s
 * @param playContent invoked when a [MediaItem] should be played
 */
@UnstableApi
internal class UampPlaybackPreparer(
    private val context: Context,
    private val musicSource: MusicSource,
    private val exoPlayer: Player,
    private val dataSourceFactory: DataSource.Factory,
    private val adLoader: AdLoader,
    val playContent: (List<MediaItem>, MediaItem?, Boolean, Long) -> Unit,
    private val currentItems: ArrayList<MediaItem>,
    private val updateNotification: (Boolean, Player, Boolean) -> Unit
) : MusicSourceRules(musicSource), MediaSession.Callback, Player.Listener {

    private var itemToPlay: MediaItem? = null
    private var isItemToPlayFavouriteStream = false
    private var adLoaded = false
    internal var seekToPosition = 0L
    private var isAutoPlayEnabled = false

    init {
        // Registers for player events so ad ends and auto transitions are handled here.
        exoPlayer.addListener(this)
    }

    /**
     * [UampPlaybackPreparer] holds no logic for handling commands.
     */
    fun onCommand(player: Player, command: String, extras: Bundle?, cb: ResultReceiver?) = false

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        super.onPlayWhenReadyChanged(playWhenReady, reason)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {

    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    @UnstableApi
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // An ad ends in STATE_ENDED while adLoaded is set. The flag is cleared first so that the
        // content's own end does not trigger a second reload. Then the stored item is prepared at
        // seekToPosition, a favourite stream in source order.
        if (playbackState == Player.STATE_ENDED && adLoaded) {
            adLoaded = false
            adLoader.adIsOver()

            itemToPlay?.let {
                preparePlaylist(
                    itemToPlay = it,
                    playWhenReady = playWhenReady,
                    position = seekToPosition,
                    sortUpcomingAndPlayed = !isItemToPlayFavouriteStream
                )
            }
        }
    }

    @Deprecated("Deprecated in Java")
    @UnstableApi
    override fun onPositionDiscontinuity(reason: Int) {
        // On an automatic move to the next track, playback pauses unless the last
        // onPrepareFromMediaId extras turned auto-play on.
        if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
            if (!isAutoPlayEnabled) {
                exoPlayer.playWhenReady = false
            }
        }
    }

    /**
     * Returns a static set of actions currently supported by [UampPlaybackPreparer]:
     * preparing and playing from a media ID or from a search query.
     */
    val supportedPrepareActions: Long
        get() = PlaybackState.ACTION_PREPARE_FROM_MEDIA_ID or PlaybackState.ACTION_PLAY_FROM_MEDIA_ID or
            PlaybackState.ACTION_PREPARE_FROM_SEARCH or PlaybackState.ACTION_PLAY_FROM_SEARCH

    private fun prepareAd(item: MediaItem) {
        MediaItemAccessor.mediaItemAccessor(item).let {
            // Set before playContent so the ad's STATE_ENDED is recognised and the content
            // follows.
            adLoaded = true
            // only 1 'file' to play for an ad
            playContent(listOf(item), null, true, 0L)
        }
    }

    private fun preparePlaylist(
        itemToPlay: MediaItem?,
        playWhenReady: Boolean,
        position: Long,
        sortUpcomingAndPlayed: Boolean = true
    ) {
        val playlist = buildPlaylist(itemToPlay, sortUpcomingAndPlayed)
        // The shared list is replaced before playContent runs. A null item still clears it.
        currentItems.clear()
        currentItems.addAll(playlist)

        itemToPlay?.let {
            MediaItemAccessor.mediaItemAccessor(it).let { mediaItem ->
                playContent(playlist, it, playWhenReady, position)
            }
        }
    }

    fun onPrepare(playWhenReady: Boolean) {
        logDebug("TriggerPoint") { "upp.onPrepare: playWhenReady: $playWhenReady" }
        CrashlyticsLogHelper.log("upp.onPrepare: playWhenReady: $playWhenReady")
        updateNotification(playWhenReady, exoPlayer, true)
    }

    fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {
        logDebug("TriggerPoint") { "upp.onPrepareFromMediaId: mediaId: $mediaId, playWhenReady: $playWhenReady" }
        CrashlyticsLogHelper.log("upp.onPrepareFromMediaId: mediaId: $mediaId, playWhenReady: $playWhenReady")
        updateNotification(playWhenReady, exoPlayer, true)

        val isFavouriteStream = extras?.getBoolean(MediaMetadataKeys.IS_FAVORITE_STREAM.key) ?: false
        // This stays in effect until the next onPrepareFromMediaId. Missing extras or key means
        // false.
        isAutoPlayEnabled = extras?.getBoolean(MediaMetadataKeys.IS_AUTO_PLAY_ENABLED.key) ?: false

        // Lookups wait until the music source has loaded.
        musicSource.whenReady {
            val mediaItem = findMediaItemById(mediaId, isFavouriteStream)

            if (mediaItem == null) {
                Log.w("MediaSessionHelper", "Content not found: MediaID=$mediaId")
            } else {
                itemToPlay = mediaItem
                isItemToPlayFavouriteStream = isFavouriteStream
                // Kept in a field so the content prepared after an ad starts at the same offset.
                seekToPosition = extras?.getLong(MediaMetadataKeys.SEEK_TO_POSITION.key) ?: 0L

                // With extras present but no key, the mode is 2. With null extras, it is null and
                // no ad is loaded.
                val adLoadingMode = extras?.getInt(MediaMetadataKeys.AD_LOADING_MODE.key, 2)

                val isBufferingContent = adLoader.isIndividual(mediaItem)

                adLoader.setWebSocketConnectionPlayTypeFor(mediaItem)

                // Individual content is checked first and never goes through ad loading, whatever
                // the ad loading mode.
                when {
                    isBufferingContent ->
                        adLoader.startWebSocketConnectionAsync(mediaItem) {
                            preparePlaylist(
                                mediaItem, playWhenReady, seekToPosition, !isFavouriteStream
                            )
                        }

                    // A missing or zero ad loading mode plays the content without an ad
                    adLoadingMode == null || adLoadingMode == 0 ->
                        preparePlaylist(
                            mediaItem, playWhenReady, seekToPosition, !isFavouriteStream
                        )

                    else -> adLoader.loadAd(context, mediaItem, adLoadingMode, object : AdLoader.Callback {
                        override fun onAdLoaded(ad: MediaItem?, skipAd: Boolean) {
                            val adItem = ad?.let { MediaItemAccessor.mediaItemAccessor(it) }

                            // With skipAd, no ad, or a non-ad item, content is prepared. A
                            // non-null, non-ad item is itself played as the content in place of
                            // mediaItem.
                            if (skipAd || adItem == null || !adItem.isAdMedia)
                                preparePlaylist(
                                    ad ?: mediaItem, playWhenReady, seekToPosition, !isFavouriteStream
                                )
                            else
                                adItem.let {
                                    // ad cannot be null here because adItem was built from it.
                                    prepareAd(ad!!)
                                }
                        }
                    })
                }
            }
        }

    }

    fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) {
        musicSource.whenReady {
            val metadataList = musicSource.search(query, extras ?: Bundle.EMPTY)
            // An empty search result leaves playback unchanged.
            if (metadataList.isNotEmpty()) {
                playContent(metadataList, null, playWhenReady, 0L)
            }

        }
    }

    fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) = Unit
}
