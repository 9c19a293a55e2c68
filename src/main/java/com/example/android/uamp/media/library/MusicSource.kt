package com.example.android.uamp.media.library

import android.os.Bundle
import androidx.media3.common.MediaItem

/** The catalogue: every item that can be browsed or played. */
interface MusicSource : Iterable<MediaItem> {

    /**
     * Runs [performAction] with the load's success once the first load is over. Returns true when
     * that is now (the action has run), false when it runs later.
     */
    fun whenReady(performAction: (Boolean) -> Unit): Boolean

    fun search(query: String, extras: Bundle): List<MediaItem>

    /** Loads the catalogue again. */
    fun refresh()

    /** Fetches the episodes of the podcast [id] into the catalogue. */
    fun getPodcastSeries(id: String?)
}
