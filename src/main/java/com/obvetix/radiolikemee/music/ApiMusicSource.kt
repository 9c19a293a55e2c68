/*
 * Builds the media catalogue from the API on one background thread and applies each result on the
 * main thread. refresh fetches stations and podcasts and, from them, the stored favourite stations
 * into a single list of items. getPodcastSeries adds one podcast's episodes under its id.
 * whenReady holds callers until the first load ends, then tells them whether it succeeded. Each
 * load calls onRefreshed once it has been applied, and iteration and search cover the catalogue
 * plus every fetched episode.
 */
package com.obvetix.radiolikemee.music

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.os.bundleOf
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.example.android.uamp.media.data.MediaMetadataKeys
import com.example.android.uamp.media.library.BrowseTree
import com.example.android.uamp.media.library.MusicSource
import com.obvetix.radiolikemee.http.RestApiNew
import com.obvetix.radiolikemee.storage.SettingsStorage
import com.obvetix.radiolikemee.storage.UserDataProvider
import com.obvetix.radiolikemee.ui.fragments.settings.StreamQuality
import com.obvetix.regiocastapi.model.Episode
import com.obvetix.regiocastapi.model.Podcast
import com.obvetix.regiocastapi.model.Station
import java.util.concurrent.Executors

/**
 * The catalogue from the API: the stations (STREAM, with the stream URL of the stored quality),
 * the favourite stations again (FAVOURITE_STREAM, in the stored order) and the podcasts, whose
 * episodes are fetched on demand. Loads off the main thread; the new items, the ready actions and
 * [onRefreshed] follow on the main thread after each load, failed or not.
 */
class ApiMusicSource(private val context: Context, private val onRefreshed: () -> Unit) : MusicSource {

    private val api = RestApiNew.getInstance(context)
    /**
     * A single thread runs loads one at a time in the order they were submitted, so a refresh
     * asked for after a favourite change is applied after any earlier one.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Results are applied through this handler, so loaded, readyActions and the callbacks are
     * touched only on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val readyActions = mutableListOf<(Boolean) -> Unit>()

    /** null until the first load is over, then whether a load succeeded. */
    private var loaded: Boolean? = null

    /**
     * Volatile so that a reader on another thread sees the newest list. Each update replaces the
     * whole list rather than changing it in place.
     */
    @Volatile
    private var catalogue: List<MediaItem> = emptyList()

    /** The fetched episodes by podcast id. */
    @Volatile
    private var episodes: Map<String, List<MediaItem>> = emptyMap()

    init {
        // The first load starts during construction, so anyone calling whenReady early is queued
        // until it ends.
        refresh()
    }

    /**
     * A favourite station appears twice here: once as a STREAM item and once as a FAVOURITE_STREAM
     * item, both with the station id as media id.
     */
    override fun iterator(): Iterator<MediaItem> = (catalogue + episodes.values.flatten()).iterator()

    /**
     * Before any load has ended, the action is queued and false is returned. Afterwards it runs at
     * once with the stored outcome; for example, after a failed first load, whenReady(action)
     * calls action(false) and returns true.
     */
    override fun whenReady(performAction: (Boolean) -> Unit): Boolean {
        val success = loaded ?: return false.also { readyActions += performAction }
        performAction(success)
        return true
    }

    /**
     * Only playable items match. distinctBy keeps the first item per media id, which is the STREAM
     * copy of a favourite, because stations come first in the catalogue. A station without a
     * stream URL of the chosen quality is not playable and never matches. The query "fm" matches a
     * title such as "Radio FM", since case is ignored.
     */
    override fun search(query: String, extras: Bundle): List<MediaItem> =
        filter { it.mediaMetadata.isPlayable == true && it.mediaMetadata.title?.contains(query, ignoreCase = true) == true }
            .distinctBy { it.mediaId }

    /**
     * A new catalogue replaces the old one whole. Episodes fetched earlier are kept.
     */
    override fun refresh() = load({ loadCatalogue() }) { catalogue = it }

    /**
     * A null id throws inside fetch, so runCatching turns it into a logged failed load. The second
     * id!! runs only after a successful fetch. Fetching the same podcast again replaces its entry
     * in the map.
     */
    override fun getPodcastSeries(id: String?) = load({
        api.getEpisodes(id!!).getOrThrow().orEmpty().map { episode(it, id) }
    }) { episodes = episodes + (id!! to it) }

    /**
     * fetch runs on the executor, and any exception becomes a failed Result that is logged on the
     * main thread. The waiting actions are copied and the list cleared before any of them runs.
     */
    private fun <T> load(fetch: () -> T, apply: (T) -> Unit) {
        executor.execute {
            val result = runCatching(fetch)
            mainHandler.post {
                result.onSuccess(apply).onFailure { Log.w("ApiMusicSource", "load failed", it) }
                // Until a load has succeeded, each load stores its outcome and runs the actions
                // then waiting. Once one has succeeded, later failures leave loaded true.
                if (loaded != true) {
                    loaded = result.isSuccess
                    readyActions.toList().also { readyActions.clear() }.forEach { it(result.isSuccess) }
                }
                // Called after every load, episode loads and failed loads included.
                onRefreshed()
            }
        }
    }

    private fun loadCatalogue(): List<MediaItem> {
        // The quality is read once per load, so a changed setting shows only after the next
        // refresh.
        val quality = SettingsStorage(context).streamQuality
        val stations = api.getStations().getOrThrow().orEmpty()
        // Favourites keep their stored order. An id with no matching station in this response is
        // dropped.
        val favourites = UserDataProvider(context).favoriteStations.mapNotNull { id -> stations.find { it.id == id } }
        val podcasts = api.getPodcasts().getOrThrow().orEmpty()
        // Items are ordered: all stations, then the favourites, then the podcasts. A failure in
        // either request fails the whole load and leaves the old catalogue in place.
        return stations.map { station(it, STREAM, BrowseTree.STREAMS_ROOT, quality) } +
            favourites.map { station(it, FAVOURITE_STREAM, BrowseTree.FAVOURITE_ROOT, quality) } +
            podcasts.map { podcast(it) }
    }

    private fun station(station: Station, streamType: String, album: String, quality: StreamQuality): MediaItem {
        // If the station has no stream of the chosen quality, the URL is null, and item makes the
        // entry browsable instead of playable.
        val streamUrl = when (quality) {
            StreamQuality.HQ -> station.streams?.high
            StreamQuality.MQ -> station.streams?.med
            StreamQuality.LQ -> station.streams?.low
        }
        val extras = bundleOf(
            MediaMetadataKeys.MEDIA_ITEM_STREAM_TYPE.key to streamType,
            MediaMetadataKeys.STATION_ID.key to station.id,
            MediaMetadataKeys.STATION_NAME.key to station.name
        )
        // The album title carries the id of the folder the station belongs to: the streams root or
        // the favourites root.
        return item(station.id, station.name, album, station.imageUrl, MediaMetadata.MEDIA_TYPE_RADIO_STATION, streamUrl, extras)
    }

    private fun podcast(podcast: Podcast) =
        item(podcast.id, podcast.name, BrowseTree.PODCAST_ROOT, podcast.imageUrl, MediaMetadata.MEDIA_TYPE_PODCAST, null, Bundle())

    private fun episode(episode: Episode, podcastId: String) = item(
        episode.id, episode.title, podcastId, episode.imageUrl, MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE, episode.audioUrl,
        bundleOf(MediaMetadataKeys.MEDIA_ITEM_STREAM_TYPE.key to PODCAST)
    )

    /** A playable item when it has a [uri], else a browsable one; [album] is the id of its folder. */
    private fun item(id: String?, title: String?, album: String, imageUrl: String?, mediaType: Int, uri: String?, extras: Bundle) =
        MediaItem.Builder()
            .setMediaId(id.orEmpty())
            .setUri(uri)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setAlbumTitle(album)
                    .setArtworkUri(imageUrl?.let(Uri::parse))
                    .setMediaType(mediaType)
                    .setIsBrowsable(uri == null)
                    .setIsPlayable(uri != null)
                    .setExtras(extras)
                    .build()
            )
            .build()

    /**
     * STREAM and FAVOURITE_STREAM are the same strings that FavouriteCommandHandler checks before
     * it shows its heart button.
     */
    private companion object {
        const val STREAM = "STREAM"
        const val FAVOURITE_STREAM = "FAVOURITE_STREAM"
        const val PODCAST = "PODCAST"
    }
}
