/*
 * Implemented by the host application so that MusicService can get its catalogue, browse tree, ad
 * loader, command handler and metadata updaters. Five of the seven members are factories, and each
 * takes the pieces it builds on.
 */
package com.example.android.uamp.media

import com.example.android.uamp.media.commands.IMediaCommandHandler
import com.example.android.uamp.media.library.BrowseTree
import com.example.android.uamp.media.library.DisplayMetadataUpdater
import com.example.android.uamp.media.library.IMediaMetadataUpdate
import com.example.android.uamp.media.library.MusicSource
import kotlinx.coroutines.flow.Flow

/** What [MusicService] takes from the application that it runs in. */
interface AppMediaInterface {
    val activeActivitiesFlow: Flow<ActivityCount>
    fun createMusicSource(onRefreshed: () -> Unit): MusicSource
    /**
     * Receives the service itself as well as the source, so the handler can work on both.
     */
    fun createCustomCommandHandler(service: MusicService, source: MusicSource): IMediaCommandHandler
    fun createBrowseTree(source: MusicSource): BrowseTree
    fun createAdLoader(): AdLoader
    /**
     * Each updater gets the same IMediaMetadataUpdate to read and set the current item.
     */
    fun createDisplayMetadataUpdaterList(update: IMediaMetadataUpdate): List<DisplayMetadataUpdater>
    fun appConnectedToService(packageName: String)
}
