/*
 * Wraps a replaceable Media3 Player and forwards most calls to it, while mirroring every queue
 * edit into its own playlist. When the wrapped player is a CastPlayer, the receiver is given only
 * one trimmed item at a time. In that case this class runs next, previous and end-of-track advance
 * itself from the mirrored playlist and currentMediaItemIndex. Items whose media ID starts with
 * "vast_" are treated as ads: pause and seeking are refused while one plays, and navigation
 * commands are trimmed. setPlayer moves listeners, settings, position and the playlist from the
 * old player to the new one. The inner PlayerListener turns state changes into cast auto-advance,
 * index resync, listener and notification updates, and display-updater callbacks.
 */
package com.example.android.uamp.media

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView

import androidx.annotation.OptIn
import androidx.media3.cast.CastPlayer
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.Size
import androidx.media3.common.util.UnstableApi

import com.example.android.uamp.media.data.MediaMetadataKeys
import com.example.android.uamp.media.data.accessors.MediaItemAccessor
import com.example.android.uamp.media.library.DisplayMetadataUpdater
import com.example.android.uamp.media.state.PlayState
import com.example.android.uamp.media.state.PlayerPlayState
import com.example.android.uamp.media.state.PlayerPlayStateListener
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.common.images.WebImage

import java.util.ArrayDeque

import kotlinx.coroutines.flow.StateFlow

/**
 * prePlayAction runs before every play request. When shouldReloadWithAds returns true, a local
 * player calls reloadWithAds instead of playing, while a CastPlayer simply plays.
 * updateNotification is called with the full MediaItem each time the shown item changes, including
 * cast navigation and metadata replacement.
 */
@UnstableApi
class ReplaceableForwardingPlayer(
    private val context: Context,
    player: Player,
    private val displayMetadataUpdaterList: List<DisplayMetadataUpdater>?,
    val updateNotification: (MediaItem) -> Unit,
    val prePlayAction: () -> Unit,
    val shouldReloadWithAds: () -> Boolean = { false },
    val reloadWithAds: () -> Unit = {},
) : Player {

    // App listeners registered through addListener. They are kept here so setPlayer can move them
    // to a new player, and so cast navigation can call onMediaMetadataChanged on them directly
    // with metadata from the playlist.
    private val listeners = mutableListOf<Player.Listener>()
    // Internal listener that is attached to whichever player is current. setPlayer detaches it
    // from the old player and attaches it to the new one.
    private val playerListener = PlayerListener()
    // Mirror of the full queue, kept index-aligned with the wrapped player by every add, move,
    // remove and replace below. While casting, the CastPlayer holds a single item, so this list is
    // the only record of the rest of the queue.
    private val playlist: MutableList<MediaItem> = mutableListOf()

    // Index of the current item in [playlist]; drives navigation while casting
    private var currentMediaItemIndex = 0
    // Set by user next/previous while casting and cleared on STATE_READY or any local state
    // change. While true, an IDLE or ENDED state seen during the new load is not treated as a
    // finished track.
    private var isManuallyNavigating = false
    // Readable from outside, writable only here. It is set true for every cast item switch: manual
    // navigation, auto-advance and the metadata reload in updateCastDisplayMetadata. It is cleared
    // when the cast player reports STATE_READY.
    var isCastNavigating = false
        private set

    // Builds the copy that is sent to the CastPlayer. It keeps the media ID, URI, MIME type and a
    // fixed set of display fields. Of the extras, only the station name and stream type strings
    // survive, and a null duration becomes 0.
    private fun createLightweightMediaItem(item: MediaItem): MediaItem {
        val metadata = item.mediaMetadata
        val lightweightExtras = Bundle().apply {
            metadata.extras?.getString(MediaMetadataKeys.STATION_NAME.key)?.let { putString(MediaMetadataKeys.STATION_NAME.key, it) }
            metadata.extras?.getString(MediaMetadataKeys.MEDIA_ITEM_STREAM_TYPE.key)?.let { putString(MediaMetadataKeys.MEDIA_ITEM_STREAM_TYPE.key, it) }
        }
        val lightweightMetadata = MediaMetadata.Builder()
            .setTitle(metadata.title)
            .setArtist(metadata.artist)
            .setAlbumTitle(metadata.albumTitle)
            .setArtworkUri(metadata.artworkUri)
            .setMediaType(metadata.mediaType)
            .setIsBrowsable(metadata.isBrowsable)
            .setIsPlayable(metadata.isPlayable)
            .setSubtitle(metadata.subtitle)
            .setDurationMs(metadata.durationMs ?: 0L)
            .setExtras(lightweightExtras)
            .build()
        return MediaItem.Builder()
            .setMediaId(item.mediaId)
            .setUri(item.localConfiguration?.uri)
            .setMimeType(item.localConfiguration?.mimeType)
            .setMediaMetadata(lightweightMetadata)
            .build()
    }

    // The initial player gets the internal listener attached at construction. Later swaps go
    // through setPlayer, which moves that listener.
    private var player: Player = player.also {
        it.addListener(playerListener)
    }

    // Registers on the current player and also records the listener, so setPlayer can move it to
    // the next player.
    override fun addListener(listener: Player.Listener) {
        player.addListener(listener)
        listeners += listener
    }

    // The call is forwarded first and then mirrored into playlist, so shadow indices stay equal to
    // the wrapped player's indices.
    override fun addMediaItem(mediaItem: MediaItem) {
        player.addMediaItem(mediaItem)
        playlist.add(mediaItem)
    }

    override fun addMediaItems(mediaItems: List<MediaItem>) {
        player.addMediaItems(mediaItems)
        playlist.addAll(mediaItems)
    }

    override fun canAdvertiseSession(): Boolean {
        return player.canAdvertiseSession()
    }

    // Empties both the wrapped queue and the mirror. currentMediaItemIndex is left unchanged.
    override fun clearMediaItems() {
        player.clearMediaItems()
        playlist.clear()
    }

    override fun clearVideoSurface() {
        player.clearVideoSurface()
    }

    override fun clearVideoSurfaceHolder(surfaceHolder: SurfaceHolder?) {
        player.clearVideoSurfaceHolder(surfaceHolder)
    }

    override fun clearVideoSurfaceView(surfaceView: SurfaceView?) {
        player.clearVideoSurfaceView(surfaceView)
    }

    override fun clearVideoTextureView(textureView: TextureView?) {
        player.clearVideoTextureView(textureView)
    }

    @Deprecated("Deprecated in Java")
    override fun decreaseDeviceVolume() {
        player.decreaseDeviceVolume()
    }

    override fun getApplicationLooper(): Looper {
        return player.applicationLooper
    }

    override fun getAudioAttributes(): AudioAttributes {
        return player.audioAttributes
    }

    // Starts from the wrapped player's commands and strips every seek command while an ad is
    // current. It also strips previous when the item before is an ad. For a CastPlayer with a
    // non-empty playlist, next and previous are then set purely from the shadow index. Because
    // that block runs last, it can re-add commands the ad checks removed.
    override fun getAvailableCommands(): Player.Commands {
        val baseCommands = player.availableCommands
        val commandsBuilder = Player.Commands.Builder()
            .addAll(baseCommands)

        if (isCurrentMediaAd()) {
            commandsBuilder
                .remove(Player.COMMAND_SEEK_TO_PREVIOUS)
                .remove(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                .remove(Player.COMMAND_SEEK_TO_NEXT)
                .remove(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                .remove(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                .remove(Player.COMMAND_SEEK_BACK)
                .remove(Player.COMMAND_SEEK_FORWARD)
        }

        // also disable PREVIOUS when the previous item is an ad
        if (isPreviousMediaAd()) {
            // The predecessor is read from the wrapped player's index minus one (see
            // isPreviousMediaAd).
            commandsBuilder
            .remove(Player.COMMAND_SEEK_TO_PREVIOUS)
            .remove(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
        }

        // For CastPlayer with multiple items, manage NEXT/PREVIOUS commands
        if (player is CastPlayer && playlist.isNotEmpty()) {
            // Enable NEXT if we have more items
            if (currentMediaItemIndex < playlist.size - 1) {
                // Example: index 1 in a 3-item playlist gives 1 < 2, so next stays on. At index 2,
                // 2 < 2 is false, and the else branch removes both next commands.
                commandsBuilder
                    .add(Player.COMMAND_SEEK_TO_NEXT)
                    .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
            } else {
                commandsBuilder
                    .remove(Player.COMMAND_SEEK_TO_NEXT)
                    .remove(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
            }

            // Enable PREVIOUS if we're not at the first item
            if (currentMediaItemIndex > 0) {
                // Any index above 0 has an earlier playlist item to go back to. Index 0 removes
                // both previous commands.
                commandsBuilder
                    .add(Player.COMMAND_SEEK_TO_PREVIOUS)
                    .add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
            } else {
                commandsBuilder
                    .remove(Player.COMMAND_SEEK_TO_PREVIOUS)
                    .remove(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
            }
        }

        return commandsBuilder.build()
    }

    override fun getBufferedPercentage(): Int {
        return player.bufferedPercentage
    }

    override fun getBufferedPosition(): Long {
        return player.bufferedPosition
    }

    override fun getContentBufferedPosition(): Long {
        return player.contentBufferedPosition
    }

    override fun getContentDuration(): Long {
        return player.contentDuration
    }

    override fun getContentPosition(): Long {
        return player.contentPosition
    }

    override fun getCurrentAdGroupIndex(): Int {
        return player.currentAdGroupIndex
    }

    override fun getCurrentAdIndexInAdGroup(): Int {
        return player.currentAdIndexInAdGroup
    }

    override fun getCurrentCues(): CueGroup {
        return player.currentCues
    }

    override fun getCurrentLiveOffset(): Long {
        return player.currentLiveOffset
    }

    @OptIn(UnstableApi::class)
    override fun getCurrentManifest(): Any? {
        return player.currentManifest
    }

    // While casting, the item comes from the mirrored playlist rather than from the single trimmed
    // item the receiver holds. getOrNull yields null if the index is out of range.
    override fun getCurrentMediaItem(): MediaItem? {
        return if (player is CastPlayer && playlist.isNotEmpty()) {
            playlist.getOrNull(currentMediaItemIndex)
        } else {
            player.currentMediaItem
        }
    }

    // Always forwards. While casting, the wrapped player holds one item, so this value is not the
    // shadow currentMediaItemIndex.
    override fun getCurrentMediaItemIndex(): Int {
        return player.currentMediaItemIndex
    }

    override fun getCurrentPeriodIndex(): Int {
        return player.currentPeriodIndex
    }

    override fun getCurrentPosition(): Long {
        return player.currentPosition
    }

    override fun getCurrentTimeline(): Timeline {
        return player.currentTimeline
    }

    override fun getCurrentTracks(): Tracks {
        return player.currentTracks
    }

    @OptIn(UnstableApi::class)
    @Deprecated("Deprecated in Java")
    override fun getCurrentWindowIndex(): Int {
        return player.currentWindowIndex
    }

    override fun getDeviceInfo(): DeviceInfo {
        return player.deviceInfo
    }

    override fun getDeviceVolume(): Int {
        return player.deviceVolume
    }

    override fun getDuration(): Long {
        return player.duration
    }

    override fun getMaxSeekToPreviousPosition(): Long {
        return player.maxSeekToPreviousPosition
    }

    // Forwards to the wrapped player. While casting, that player holds only the current trimmed
    // item, so the index and count refer to it, not to playlist.
    override fun getMediaItemAt(index: Int): MediaItem {
        return player.getMediaItemAt(index)
    }

    override fun getMediaItemCount(): Int {
        return player.mediaItemCount
    }

    // While casting, returns the full metadata of the mirrored item, which has more fields than
    // the trimmed copy on the receiver. It falls back to the wrapped player's metadata if the
    // index is out of range.
    override fun getMediaMetadata(): MediaMetadata {
        return if (player is CastPlayer && playlist.isNotEmpty()) {
            val item = playlist.getOrNull(currentMediaItemIndex)
            if (item != null) {
                item.mediaMetadata
            } else {
                player.mediaMetadata
            }
        } else {
            player.mediaMetadata
        }
    }

    override fun getNextMediaItemIndex(): Int {
        return player.nextMediaItemIndex
    }

    @OptIn(UnstableApi::class)
    @Deprecated("Deprecated in Java")
    override fun getNextWindowIndex(): Int {
        return player.nextWindowIndex
    }

    override fun getPlayWhenReady(): Boolean {
        return player.playWhenReady
    }

    override fun getPlaybackParameters(): PlaybackParameters {
        return player.playbackParameters
    }

    override fun getPlaybackState(): Int {
        return player.playbackState
    }

    override fun getPlaybackSuppressionReason(): Int {
        return player.playbackSuppressionReason
    }

    override fun getPlayerError(): PlaybackException? {
        return player.playerError
    }

    // Read-only view of the play-state flow kept by the internal listener's base class. The two
    // properties below read single fields from its current value.
    val playerPlayState: StateFlow<PlayerPlayState>
        get() = playerListener.playerPlayStateFlow

    val playerPlayStateLastUpdateTime: Long
        get() = playerPlayState.value.lastPositionUpdateTime

    val playerPlayStatePosition: Long
        get() = playerPlayState.value.position

    override fun getPlaylistMetadata(): MediaMetadata {
        return player.playlistMetadata
    }

    override fun getPreviousMediaItemIndex(): Int {
        return player.previousMediaItemIndex
    }

    @OptIn(UnstableApi::class)
    @Deprecated("Deprecated in Java")
    override fun getPreviousWindowIndex(): Int {
        return player.previousWindowIndex
    }

    override fun getRepeatMode(): Int {
        return player.repeatMode
    }

    override fun getSeekBackIncrement(): Long {
        return player.seekBackIncrement
    }

    override fun getSeekForwardIncrement(): Long {
        return player.seekForwardIncrement
    }

    override fun getShuffleModeEnabled(): Boolean {
        return player.shuffleModeEnabled
    }

    @OptIn(UnstableApi::class)
    override fun getSurfaceSize(): Size {
        return player.surfaceSize
    }

    override fun getTotalBufferedDuration(): Long {
        return player.totalBufferedDuration
    }

    override fun getTrackSelectionParameters(): TrackSelectionParameters {
        return player.trackSelectionParameters
    }

    override fun getVideoSize(): VideoSize {
        return player.videoSize
    }

    override fun getVolume(): Float {
        return player.volume
    }

    // While casting, the answer comes from the shadow index. An empty playlist gives 0 < -1, which
    // is false.
    override fun hasNextMediaItem(): Boolean {
        // For CastPlayer, use our custom playlist
        return if (player is CastPlayer) {
            currentMediaItemIndex < playlist.size - 1
        } else {
            player.hasNextMediaItem()
        }
    }

    // Locally, the wrapped player's answer is narrowed so that an ad predecessor counts as none.
    // Example: at index 3 with item 2 having media ID "vast_x", this returns false. If the
    // computed index is negative while the wrapped player still reports a predecessor, true is
    // returned without checking.
    override fun hasPreviousMediaItem(): Boolean {
        // For CastPlayer, use our custom playlist
        return if (player is CastPlayer) {
            currentMediaItemIndex > 0
        } else {
            if(!player.hasPreviousMediaItem()) {
                return false
            }
            val previousIndex = player.currentMediaItemIndex - 1
            return if (previousIndex < 0) {
                true
            } else {
                val previousMediaItem = player.getMediaItemAt(previousIndex)
                !previousMediaItem.mediaId.startsWith("vast_")
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun increaseDeviceVolume() {
        player.increaseDeviceVolume()
    }

    // True whenever the wrapped player is a CastPlayer. Most cast-specific branches in this class
    // test the same condition.
    val isCasting: Boolean
        get() = player is CastPlayer

    // Goes through the filtered command set, so the ad and cast rules from getAvailableCommands
    // also apply here.
    override fun isCommandAvailable(command: Int): Boolean {
        return availableCommands.contains(command)
    }

    override fun isCurrentMediaItemDynamic(): Boolean {
        return player.isCurrentMediaItemDynamic
    }

    override fun isCurrentMediaItemLive(): Boolean {
        return player.isCurrentMediaItemLive
    }

    override fun isCurrentMediaItemSeekable(): Boolean {
        return player.isCurrentMediaItemSeekable
    }

    @OptIn(UnstableApi::class)
    @Deprecated("Deprecated in Java")
    override fun isCurrentWindowDynamic(): Boolean {
        return player.isCurrentWindowDynamic
    }

    @OptIn(UnstableApi::class)
    @Deprecated("Deprecated in Java")
    override fun isCurrentWindowLive(): Boolean {
        return player.isCurrentWindowLive
    }

    @OptIn(UnstableApi::class)
    @Deprecated("Deprecated in Java")
    override fun isCurrentWindowSeekable(): Boolean {
        return player.isCurrentWindowSeekable
    }

    override fun isDeviceMuted(): Boolean {
        return player.isDeviceMuted
    }

    override fun isLoading(): Boolean {
        return player.isLoading
    }

    override fun isPlaying(): Boolean {
        return player.isPlaying
    }

    override fun isPlayingAd(): Boolean {
        return player.isPlayingAd
    }

    // Mirrors the move by removing and reinserting, with the insert position clamped to the
    // shortened list. Example: [A,B,C] with a move from 0 to 2 removes A to give [B,C], then
    // inserts at min(2,2)=2, giving [B,C,A].
    override fun moveMediaItem(currentIndex: Int, newIndex: Int) {
        player.moveMediaItem(currentIndex, newIndex)

        val item = playlist.removeAt(currentIndex)
        playlist.add(minOf(newIndex, playlist.size), item)
    }

    // Removes toIndex − fromIndex items, always at fromIndex, which collects them in their
    // original order. They are reinserted as one block at newIndex, clamped to the remaining size.
    // Example: [A,B,C,D] with move(0,2,2) gives moved [A,B] and remainder [C,D], then inserts at 2
    // to give [C,D,A,B].
    override fun moveMediaItems(fromIndex: Int, toIndex: Int, newIndex: Int) {
        player.moveMediaItems(fromIndex, toIndex, newIndex)
        val movedItems = (fromIndex until toIndex).map { playlist.removeAt(fromIndex) }
        val deque = ArrayDeque<MediaItem>()
        for (i in movedItems.size - 1 downTo 0) {
            deque.addFirst(movedItems[i])
        }

        playlist.addAll(minOf(newIndex, playlist.size), deque)
    }

    // A pause request is ignored while the wrapped player's current item is an ad.
    override fun pause() {
        if (isCurrentMediaAd()) {
            return
        }
        player.pause()
    }

    // prePlayAction always runs first. When a reload with ads is wanted, a local player calls
    // reloadWithAds and is not told to play; a CastPlayer plays as usual.
    override fun play() {
        prePlayAction()
        if (shouldReloadWithAds()) {
            if(player is CastPlayer) {
                player.play()
            } else {
                reloadWithAds()
            }
        } else {
            player.play()
        }
    }

    override fun prepare() {
        player.prepare()
    }

    // Releases the wrapped player and empties the mirror. Registered listeners stay in the
    // listeners list.
    override fun release() {
        player.release()
        playlist.clear()
    }

    override fun removeListener(listener: Player.Listener) {
        player.removeListener(listener)
        listeners -= listener
    }

    // Same order as the adds: forward first, then remove at the same index so the two queues stay
    // aligned.
    override fun removeMediaItem(index: Int) {
        player.removeMediaItem(index)
        playlist.removeAt(index)
    }

    // Removes the range from its end toward its start, so earlier indices are not shifted before
    // they are used. Example: from 1 to 3 first removes index 2, then index 1.
    override fun removeMediaItems(fromIndex: Int, toIndex: Int) {
        player.removeMediaItems(fromIndex, toIndex)
        for (i in toIndex - fromIndex - 1 downTo 0) {
            playlist.removeAt(fromIndex + i)
        }
    }

    // The CastPlayer branch ignores the index argument and looks up the first item with the same
    // media ID. The local branch requires the given index to hold that media ID.
    override fun replaceMediaItem(index: Int, mediaItem: MediaItem) {
        val itemMediaId = mediaItem.mediaId

        if(player is CastPlayer) {
            // CastPlayer doesn't support replaceMediaItem - update metadata manually
            // Find the item in playlist by mediaId value for more reliable matching
            val index = playlist.indexOfFirst { it.mediaId == itemMediaId }
            // No mirrored item has this media ID, so nothing is changed.
            if (index < 0) {
                return
            }

            // Only the mirror changes here; the receiver is not reloaded by this method.
            playlist[index] = mediaItem

            // If this is the current item, update UI
            if (index == currentMediaItemIndex) {
                // Update metadata listeners
                for (listener in listeners) {
                    // Listeners and the notification are refreshed only when the replaced item is
                    // the one now playing.
                    listener.onMediaMetadataChanged(mediaItem.mediaMetadata)
                }

                // Update notification to ensure UI consistency
                updateNotification(mediaItem)
            }
        } else {
            // basic verification that we are replacing the correct index position
            if (index >= 0 && index < playlist.size && (playlist[index].mediaId == mediaItem.mediaId)) {
                // The mirror is updated before the command check. The wrapped player is changed
                // only if it reports COMMAND_SET_MEDIA_ITEM.
                playlist[index] = mediaItem
                if (player.isCommandAvailable(Player.COMMAND_SET_MEDIA_ITEM)) {
                    player.replaceMediaItem(index, mediaItem)

                    // Explicitly prepare if this is the current item
                    if (index == currentMediaItemIndex) {
                        // The current item is prepared again after being replaced in the wrapped
                        // player.
                        player.prepare()
                    }
                }
            }
        }
    }

    // Clearing a subList view removes that range from playlist itself; the new items are then
    // inserted at fromIndex. Example: [A,B,C,D] with fromIndex 1, toIndex 3 and items [X] gives
    // [A,X,D].
    override fun replaceMediaItems(fromIndex: Int, toIndex: Int, mediaItems: MutableList<MediaItem>) {
        player.replaceMediaItems(fromIndex, toIndex, mediaItems)
        playlist.subList(fromIndex, toIndex).clear()
        playlist.addAll(fromIndex, mediaItems)
    }

    override fun seekBack() {
        player.seekBack()
    }

    override fun seekForward() {
        player.seekForward()
    }

    override fun seekTo(positionMs: Long) {
        player.seekTo(positionMs)
    }

    override fun seekToDefaultPosition() {
        player.seekToDefaultPosition()
    }

    // While casting, the call goes to the shadow-playlist loader. That loader also removes a
    // current ad item instead of stepping past it.
    override fun seekToNext() {
        if (isCurrentMediaAd()) {
            // Block seeking to next if current ad is playing
            return
        }
        // For CastPlayer, use custom navigation with notification updates
        if (player is CastPlayer) {
            loadNextItemForCast(manuallyNavigating = true)
        } else {
            player.seekToNext()
        }
    }

    // Same routing as seekToNext: refused during an ad, and shadow-playlist navigation while
    // casting.
    override fun seekToNextMediaItem() {
        if (isCurrentMediaAd()) {
            // Block seeking to next if current ad is playing
            return
        }
        // For CastPlayer, use custom navigation with notification updates
        if (player is CastPlayer) {
            loadNextItemForCast(manuallyNavigating = true)
        } else {
            player.seekToNextMediaItem()
        }
    }

    // Refused if either the current item or the one before it is an ad. Otherwise, casting steps
    // the shadow index back by one.
    override fun seekToPrevious() {
        // Block seeking to previous if current ad is playing or if the previous MM is an ad
        if (isCurrentMediaAd() || isPreviousMediaAd()) {
            return
        }
        // For CastPlayer, use custom navigation with notification updates
        if (player is CastPlayer) {
            loadPreviousItemForCast()
        } else {
            player.seekToPrevious()
        }
    }

    // Same checks and routing as seekToPrevious.
    override fun seekToPreviousMediaItem() {
        // Block seeking to previous if current ad is playing or if the previous MM is an ad
        if (isCurrentMediaAd() || isPreviousMediaAd()) {
            return
        }
        // For CastPlayer, use custom navigation with notification updates
        if (player is CastPlayer) {
            loadPreviousItemForCast()
        } else {
            player.seekToPreviousMediaItem()
        }
    }

    override fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) {
        player.setAudioAttributes(audioAttributes, handleAudioFocus)
    }

    @Deprecated("Deprecated in Java")
    override fun setDeviceMuted(muted: Boolean) {
        player.setDeviceMuted(muted)
    }

    @Deprecated("Deprecated in Java")
    override fun setDeviceVolume(volume: Int) {
        player.setDeviceVolume(volume)
    }

    // Resets the mirror to exactly this item at index 0. The full item is forwarded as is, with no
    // trimmed copy even for a CastPlayer.
    override fun setMediaItem(mediaItem: MediaItem) {
        player.setMediaItem(mediaItem)

        playlist.clear()
        playlist.add(mediaItem)
        currentMediaItemIndex = 0
    }

    // The whole list is mirrored. A CastPlayer is sent only a trimmed copy of the first item, and
    // later items are loaded one by one through loadNextItemForCast. An empty list reaches the
    // else branch and is forwarded unchanged.
    override fun setMediaItems(mediaItems: MutableList<MediaItem>) {
        // Store the media items in our playlist
        playlist.clear()
        playlist.addAll(mediaItems)

        // Start with first item
        currentMediaItemIndex = 0

        // For CastPlayer, load only the first item
        if (player is CastPlayer && mediaItems.isNotEmpty()) {
            val firstItem = mediaItems.first()
            // The artist|title key is recorded so a later updateCastDisplayMetadata with the same
            // values does not reload the receiver.
            lastCastMetadataKey = createMetadataKey(firstItem)
            val lightweightItem = createLightweightMediaItem(firstItem)
            player.setMediaItem(lightweightItem)
        } else {
            player.setMediaItems(mediaItems)
        }
    }

    // Setting false is ignored while an ad plays. Setting true runs prePlayAction. If a reload
    // with ads is wanted, a local player calls reloadWithAds and returns without touching
    // playWhenReady.
    override fun setPlayWhenReady(playWhenReady: Boolean) {
        if (!playWhenReady && isCurrentMediaAd()) {
            return
        }
        if(playWhenReady) {
            prePlayAction()
            if (shouldReloadWithAds()) {
                if(player is CastPlayer) {
                    player.playWhenReady = true
                } else {
                    reloadWithAds()
                }
                return
            }
        }
        player.playWhenReady = playWhenReady
    }

    override fun setPlaybackParameters(playbackParameters: PlaybackParameters) {
        player.playbackParameters = playbackParameters
    }

    override fun setPlaybackSpeed(speed: Float) {
        player.setPlaybackSpeed(speed)
    }

    override fun setRepeatMode(repeatMode: Int) {
        player.repeatMode = repeatMode
    }

    override fun setShuffleModeEnabled(shuffleModeEnabled: Boolean) {
        player.shuffleModeEnabled = shuffleModeEnabled
    }

    override fun stop() {
        player.stop()
    }

    override fun setTrackSelectionParameters(parameters: TrackSelectionParameters) {
        player.trackSelectionParameters = parameters
    }

    override fun setPlaylistMetadata(mediaMetadata: MediaMetadata) {
        player.playlistMetadata = mediaMetadata
    }

    override fun setVolume(volume: Float) {
        player.volume = volume
    }

    override fun mute() {
        player.mute()
    }

    override fun unmute() {
        player.unmute()
    }

    override fun setVideoSurface(surface: Surface?) {
        player.setVideoSurface(surface)
    }

    override fun setVideoSurfaceHolder(surfaceHolder: SurfaceHolder?) {
        player.setVideoSurfaceHolder(surfaceHolder)
    }

    override fun setVideoSurfaceView(surfaceView: SurfaceView?) {
        player.setVideoSurfaceView(surfaceView)
    }

    override fun setVideoTextureView(textureView: TextureView?) {
        player.setVideoTextureView(textureView)
    }

    // Snapshots the old player's settings and position, then stops and clears it. Listeners are
    // moved and the settings applied to the new player. For a CastPlayer, only the current item is
    // loaded at the saved position. When leaving a CastPlayer, leading ad items are dropped. In
    // all other non-empty cases, the full playlist is handed over at the shadow index.
    fun setPlayer(player: Player) {
        val currentPlayer = this.player
        val playWhenReady = currentPlayer.playWhenReady
        val repeatMode = currentPlayer.repeatMode
        val shuffleModeEnabled = currentPlayer.shuffleModeEnabled
        val playlistMetadata = currentPlayer.playlistMetadata

        val trackSelectionParameters = currentPlayer.trackSelectionParameters
        val volume = currentPlayer.volume

        // A live item restarts from position 0 rather than from its content position.
        val position = if (currentPlayer.isCurrentMediaItemLive) {
            0L
        } else {
            currentPlayer.contentPosition
        }

        // The old player is stopped and emptied while its listeners are still attached. After
        // that, they are detached.
        currentPlayer.stop()
        currentPlayer.clearMediaItems()

        for (listener in listeners) {
            currentPlayer.removeListener(listener)
        }
        currentPlayer.removeListener(playerListener)

        this.player = player
        for (listener in listeners) {
            player.addListener(listener)
        }
        player.addListener(playerListener)

        // Settings are applied before any media is loaded. playWhenReady is therefore already set
        // when prepare runs below.
        player.repeatMode = repeatMode
        player.shuffleModeEnabled = shuffleModeEnabled
        player.playlistMetadata = playlistMetadata
        player.trackSelectionParameters = trackSelectionParameters

        player.volume = volume
        player.playWhenReady = playWhenReady

        // For CastPlayer, use our playlist instead of current active queue
        if (player is CastPlayer && playlist.isNotEmpty()) {
            // Falls back to the first item if the shadow index is past the end.
            val itemToCast = playlist.getOrNull(currentMediaItemIndex) ?: playlist.first()
            lastCastMetadataKey = createMetadataKey(itemToCast)
            val lightweightItem = createLightweightMediaItem(itemToCast)
            // Loads only this item at the saved position and returns early, skipping the
            // full-playlist hand-off below.
            player.setMediaItem(lightweightItem, position)
            player.prepare()
            return
        } else if (currentPlayer is CastPlayer && playlist.isNotEmpty()) {
            // When switching from CastPlayer to another player, drop leading ad items
            while (playlist.isNotEmpty()) {
                // Only ads at the front of the playlist are removed, and the index is shifted down
                // for each one. Example: [vast_1, vast_2, S1, S2] at index 2 becomes [S1, S2] at
                // index 0.
                val firstItem = playlist[0]
                if (firstItem.mediaId.startsWith("vast_")) {
                    playlist.removeAt(0)
                    if (currentMediaItemIndex > 0) currentMediaItemIndex--
                } else {
                    break
                }
            }
            // Clamps the index into the shortened list, or to 0 if the list became empty.
            if (currentMediaItemIndex >= playlist.size) currentMediaItemIndex = maxOf(0, playlist.size - 1)
        }

        // Hand the playlist to the new player
        if (playlist.isNotEmpty()) {
            // Passes the shadow index and saved position, so the new player resumes the same item
            // where playback stopped.
            player.setMediaItems(playlist, currentMediaItemIndex, position)
            player.prepare()
        }
    }

    // Internal listener attached to the current wrapped player. It turns cast state changes into
    // auto-advance and keeps the shadow index in step locally. It also pushes metadata to app
    // listeners, the notification and the display updaters.
    @UnstableApi
    private inner class PlayerListener : PlayerPlayStateListener(
        loggerID = "RFP"
    ) {
        /**
         * Set when a non-ad cast item stops wanting to play, and cleared when play resumes or a
         * track ends.
         */
        private var castWasPaused = false
        /**
         * Set on STATE_READY. An ENDED or IDLE state advances the cast queue only after a READY
         * has been seen, and advancing resets the flag, so each end advances once.
         */
        private var castWasPlaying = false  // Track if CastPlayer was actually playing
        /**
         * Part of the auto-advance guard. The code here clears it on STATE_READY and whenever the
         * wrapped player is not casting.
         */
        private var isReloadingWithAds = false  // Flag to skip auto-advance during reload

        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
            super.onMediaMetadataChanged(mediaMetadata)
        }

        /**
         * Handles only the CastPlayer case: a pause during an ad is undone at once, and any other
         * pause is remembered.
         */
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            super.onPlayWhenReadyChanged(playWhenReady, reason)
            val player = this@ReplaceableForwardingPlayer.player
            // Handle CastPlayer: keep an ad playing when it pauses, otherwise remember the pause
            if (player is CastPlayer) {
                if (!playWhenReady) {
                    // If current MM is an ad, force resume immediately
                    if (isCurrentMediaAd()) {
                        // A pause that arrives while an ad is current on the receiver is undone at
                        // once by playing again.
                        player.play()
                    } else {
                        castWasPaused = true
                    }
                } else if (playWhenReady && castWasPaused) {
                    // Cast was paused but now we want to play - cancel the pause tracking
                    castWasPaused = false
                }
            }
        }

        /**
         * For a CastPlayer, READY marks the end of any navigation. A later ENDED or IDLE triggers
         * loading the next playlist item unless navigation is in progress. Local players just
         * reset all the flags.
         */
        override fun onPlaybackStateChanged(playbackState: Int) {
            super.onPlaybackStateChanged(playbackState)
            val player = this@ReplaceableForwardingPlayer.player
            // Only handle auto-advance for CastPlayer
            if (player is CastPlayer) {
                // Track when playback actually starts
                if (playbackState == Player.STATE_READY) {
                    // READY means the loaded item is playing or can play, so every navigation and
                    // reload flag is cleared at this point.
                    castWasPlaying = true
                    // Clear reload flag when player becomes ready with new items
                    isReloadingWithAds = false
                    // Clear isManuallyNavigating flag once playback starts (cast navigation complete)
                    isManuallyNavigating = false
                    isCastNavigating = false
                }

                // Only advance if we were in playing state and no manual navigation is in progress
                // Also skip auto-advance if we're reloading to add ads
                if ((playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE) && castWasPlaying && !isReloadingWithAds && !isManuallyNavigating) {
                    // Advance requires an end state, a prior READY, no reload in progress and no
                    // manual navigation. Both per-track flags are cleared so the same end is not
                    // handled twice.
                    castWasPlaying = false
                    castWasPaused = false  // Only reset this when track actually finishes
                    // Try to move to next item in our playlist
                    isCastNavigating = true
                    // isCastNavigating is set just before, because loadNextItemForCast sets it
                    // only for manual calls.
                    loadNextItemForCast()
                }
            } else {
                // Reset all tracking flags when not casting
                castWasPlaying = false
                // Locally, the wrapped player manages its own queue, so the cast tracking flags
                // are not needed and are cleared.
                castWasPaused = false
                isReloadingWithAds = false
                // Clear isManuallyNavigating flag - local navigation is complete
                isManuallyNavigating = false
            }
        }

        /**
         * Runs for each batch of events. The player argument is the one that emitted them, while
         * the casting check uses the current wrapped player.
         */
        override fun onPlayerPlayStateChanged(player: Player, playerPlayState: PlayerPlayState, events: Player.Events) {
            // Notify listeners for metadata AND update external displays (when player state changes)
            val isCasting = this@ReplaceableForwardingPlayer.player is CastPlayer
            // The metadata passed on always comes from the mirrored playlist, so listeners receive
            // full metadata rather than the trimmed cast copy.
            if (events.containsAny(Player.EVENT_MEDIA_ITEM_TRANSITION, Player.EVENT_MEDIA_METADATA_CHANGED)) {
                // For CastPlayer, use custom playlist and current index
                val itemToNotify = if (playlist.isNotEmpty()) {
                    // Casting uses the shadow index and local playback uses the emitting player's
                    // index. If that lookup misses, the emitting player's index is used directly
                    // on the playlist.
                    val idx = if (isCasting) currentMediaItemIndex else player.currentMediaItemIndex
                    playlist.getOrNull(idx) ?: playlist[player.currentMediaItemIndex]
                } else null

                if (itemToNotify != null) {
                    // Each listener is logged and notified in turn. The notification is updated
                    // once after the loop.
                    for (listener in listeners) {
                        val mediaItemAccessor = MediaItemAccessor.mediaItemAccessor(itemToNotify)
                        logDebug(tag) {
                            "[${caller}].onPlayerStateChanged: metadataItem: mediaType: ${mediaItemAccessor.mediaType}, " +
                            "isPlayable: ${mediaItemAccessor.isPlayable}, " +
                            "isBrowsable: ${mediaItemAccessor.isBrowsable}, " +
                            "flag: ${mediaItemAccessor.flag}, " +
                            "itemStreamType: ${mediaItemAccessor.mediaItemStreamType}, " +
                            "mediaId: ${mediaItemAccessor.mediaId}, " +
                            "listener: ${listener.javaClass.simpleName} "
                        }
                        listener.onMediaMetadataChanged(itemToNotify.mediaMetadata)
                    }
                    // Also update notification
                    updateNotification(itemToNotify)
                }
            }

            // Keep currentMediaItemIndex in step with the underlying player when not casting.
            // Sync on position discontinuities, media item transitions and timeline changes.
            if (events.containsAny(Player.EVENT_POSITION_DISCONTINUITY, Player.EVENT_MEDIA_ITEM_TRANSITION, Player.EVENT_TIMELINE_CHANGED) && !isCasting) {
                // An empty timeline is skipped, leaving the last known index in place.
                if (!player.currentTimeline.isEmpty) {
                    currentMediaItemIndex = player.currentMediaItemIndex
                }
            }

            // Get the current item
            val currentItem = if (isCasting) {
                // Casting reads the full mirrored item; local playback reads the wrapped player's
                // item.
                playlist.getOrNull(currentMediaItemIndex)
            } else {
                player.currentMediaItem
            }

            // Maps the play state to one updater callback for each configured updater. A null
            // updater list or a null current item means no call is made. Any state other than
            // playing, paused or buffering is reported as stopped.
            when (playerPlayState.state) {
                PlayState.PLAYING -> {
                    displayMetadataUpdaterList?.forEach { updater ->
                        currentItem?.let { updater.onPlaybackStarted(context, it, playerPlayState) }
                    }
                }
                PlayState.PAUSED -> {
                    displayMetadataUpdaterList?.forEach { updater ->
                        currentItem?.let { updater.onPlaybackPause(context, it) }
                    }
                }
                PlayState.BUFFERING -> {
                    displayMetadataUpdaterList?.forEach { updater ->
                        currentItem?.let { updater.onPlaybackBuffering(context, it) }
                    }
                }
                else -> {
                    displayMetadataUpdaterList?.forEach { updater ->
                        currentItem?.let { updater.onPlaybackStopped(context, it) }
                    }
                }
            }
        }
    }

    /**
     * Checks if the current media item of the underlying player is an ad (media ID starts with "vast_")
     */
    private fun isCurrentMediaAd(): Boolean {
        // Reads the wrapped player's current item. While casting, that is the trimmed copy, which
        // keeps the original media ID.
        val currentMediaItem = player.currentMediaItem
        return currentMediaItem?.let { it.mediaId.startsWith("vast_") } ?: false
    }

    /**
     * Checks if the previous media item of the underlying player is an ad (media ID starts with "vast_")
     */
    private fun isPreviousMediaAd(): Boolean {
        // Uses the wrapped player's index minus one. With the single item a CastPlayer is given
        // here, that index is -1, so the result is false.
        val previousIndex = player.currentMediaItemIndex - 1
        return if (previousIndex >= 0) {
            player.getMediaItemAt(previousIndex).mediaId.startsWith("vast_")
        } else {
            false
        }
    }

    /**
     * Helper to create a unique key for metadata comparison.
     * Used to skip redundant Cast metadata reloads.
     */
    private fun createMetadataKey(item: MediaItem): String {
        // Null fields become empty strings. Example: a null artist and title "X" give "|X". Items
        // with the same artist and title share a key.
        val artist = item.mediaMetadata.artist?.toString() ?: ""
        val title = item.mediaMetadata.title?.toString() ?: ""
        return "$artist|$title"
    }

    // Key of the metadata last sent to the receiver. It is set on every cast load and checked by
    // updateCastDisplayMetadata to skip repeat reloads.
    private var lastCastMetadataKey: String? = null

    /**
     * Load the next item for CastPlayer from our local playlist.
     * A current ad item is removed from the playlist instead of advancing past it.
     */
    private fun loadNextItemForCast(manuallyNavigating: Boolean = false) {
        // Does nothing unless casting with a non-empty playlist.
        if (player !is CastPlayer || playlist.isEmpty()) return
        val currentItem = playlist.getOrNull(currentMediaItemIndex)
        // A current ad is removed rather than skipped, so the same index now points at the
        // following item. Example: [vast_a, S1] at index 0 becomes [S1], and S1 is loaded at index
        // 0. If the ad was last, the receiver is stopped.
        if (currentItem != null && currentItem.mediaId.startsWith("vast_")) {
            playlist.removeAt(currentMediaItemIndex)
            if (currentMediaItemIndex >= playlist.size) {
                player.stop()
                return
            }
        } else {
            // Example: index 2 in a 3-item playlist gives nextIndex 3 ≥ 3, so the receiver stops
            // and the index stays at 2.
            val nextIndex = currentMediaItemIndex + 1
            if (nextIndex >= playlist.size) {
                player.stop()
                return
            }
            currentMediaItemIndex = nextIndex
        }
        // Only user-driven calls set these flags. Auto-advance leaves isManuallyNavigating false;
        // its caller sets isCastNavigating instead.
        if (manuallyNavigating) {
            isManuallyNavigating = true
            isCastNavigating = true
        }
        val nextItem = playlist[currentMediaItemIndex]
        lastCastMetadataKey = createMetadataKey(nextItem)
        val lightweightItem = createLightweightMediaItem(nextItem)
        // Listeners and the notification get the full item before the receiver loads it, so the
        // display changes without waiting for the cast player.
        listeners.forEach { listener ->
            listener.onMediaMetadataChanged(nextItem.mediaMetadata)
        }
        updateNotification(nextItem)
        // Replaces the receiver's single item, starting from position 0, then prepares and plays
        // it.
        player.setMediaItem(lightweightItem, 0L)
        player.prepare()
        player.play()
    }

    /**
     * Load the previous item for CastPlayer from our local playlist.
     */
    private fun loadPreviousItemForCast() {
        // Unlike the next path, nothing is removed here. At index 0 the call returns without
        // changing anything.
        if (player !is CastPlayer || playlist.isEmpty()) return
        val previousIndex = currentMediaItemIndex - 1
        if (previousIndex < 0) return
        isManuallyNavigating = true
        isCastNavigating = true
        currentMediaItemIndex = previousIndex
        val previousItem = playlist[previousIndex]
        lastCastMetadataKey = createMetadataKey(previousItem)
        val lightweightItem = createLightweightMediaItem(previousItem)
        listeners.forEach { listener ->
            listener.onMediaMetadataChanged(previousItem.mediaMetadata)
        }
        updateNotification(previousItem)
        player.setMediaItem(lightweightItem, 0L)
        player.prepare()
        player.play()
    }

    /**
     * For CastPlayer: update the receiver's display metadata by reloading the current
     * media with new metadata and autoplay enabled.
     */
    fun updateCastDisplayMetadata(mediaItem: MediaItem) {
        // Pushes new title, artist, album and artwork to the receiver by reloading the current
        // content. Only a CastPlayer with a live session, media client, status and media info gets
        // the reload.
        if (player !is CastPlayer) return

        val artist = mediaItem.mediaMetadata.artist?.toString() ?: ""
        val title = mediaItem.mediaMetadata.title?.toString() ?: ""
        // Same artist|title format as createMetadataKey, so keys recorded at load time match here.
        val newKey = "$artist|$title"

        // Skip if metadata hasn't actually changed
        if (newKey == lastCastMetadataKey) return
        // The key is stored before the session checks below. A later call with the same values
        // returns early even if this call stops at one of those checks.
        lastCastMetadataKey = newKey

        // If getting the shared cast context throws, the exception is turned into a null session
        // and the method returns below.
        val session = try {
            val castContext = CastContext.getSharedInstance(context)
            castContext.sessionManager.currentCastSession
        } catch (e: Exception) {
            null
        }
        // Each missing piece of the current session returns silently, without any reload.
        if (session == null) return
        val client = session.remoteMediaClient
        if (client == null) return
        val currentMediaStatus = client.mediaStatus
        if (currentMediaStatus == null) return
        val currentInfo = currentMediaStatus.mediaInfo
        if (currentInfo == null) return

        // Build new metadata for display
        val castMetadata = com.google.android.gms.cast.MediaMetadata(com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_MUSIC_TRACK).apply {
            // Empty title or artist strings are left out of the metadata rather than stored as
            // blanks.
            if (title.isNotEmpty()) {
                putString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE, title)
            }
            if (artist.isNotEmpty()) {
                putString(com.google.android.gms.cast.MediaMetadata.KEY_ARTIST, artist)
            }
            mediaItem.mediaMetadata.albumTitle?.toString()?.let {
                putString(com.google.android.gms.cast.MediaMetadata.KEY_ALBUM_TITLE, it)
            }

            // Add artwork
            mediaItem.mediaMetadata.artworkUri?.let { uri ->
                addImage(WebImage(uri))
            }
        }

        // Create new MediaInfo preserving the other properties
        val newMediaInfo = MediaInfo.Builder(currentInfo.contentId)
            .setStreamType(currentInfo.streamType)
            .setContentType(currentInfo.contentType)
            .setCustomData(currentInfo.customData)
            .setMetadata(castMetadata)
            .build()

        // Use load() but with autoplay to maintain playback continuity
        val loadRequest = MediaLoadRequestData.Builder()
            .setMediaInfo(newMediaInfo)
            .setAutoplay(true)
            .build()

        // Set the navigation flag before loading the new track
        isCastNavigating = true
        // Reloads the same content ID, stream type, content type and custom data with the new
        // metadata and autoplay on. isCastNavigating is set first and cleared when the cast player
        // next reports READY.
        client.load(loadRequest)
    }

    // This and the forwarders below pass straight through and do not touch playlist or
    // currentMediaItemIndex.
    override fun clearVideoSurface(surface: Surface?) {
        player.clearVideoSurface(surface)
    }

    override fun decreaseDeviceVolume(flags: Int) {
        player.decreaseDeviceVolume(flags)
    }

    override fun increaseDeviceVolume(flags: Int) {
        player.increaseDeviceVolume(flags)
    }

    // Seeks are forwarded to the wrapped player as is. The shadow index is not changed, and while
    // casting the wrapped player holds only one item.
    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        player.seekTo(mediaItemIndex, positionMs)
    }

    override fun seekToDefaultPosition(mediaItemIndex: Int) {
        player.seekToDefaultPosition(mediaItemIndex)
    }

    override fun setDeviceMuted(muted: Boolean, flags: Int) {
        player.setDeviceMuted(muted, flags)
    }

    override fun setDeviceVolume(volume: Int, flags: Int) {
        player.setDeviceVolume(volume, flags)
    }

    // Inserts at the same index in both queues, keeping them aligned.
    override fun addMediaItem(index: Int, mediaItem: MediaItem) {
        player.addMediaItem(index, mediaItem)
        playlist.add(index, mediaItem)
    }

    override fun addMediaItems(index: Int, mediaItems: MutableList<MediaItem>) {
        player.addMediaItems(index, mediaItems)
        playlist.addAll(index, mediaItems)
    }

    // Like setMediaItem(mediaItem): the mirror is reset to this one item at index 0, and the full
    // item is forwarded unchanged.
    override fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long) {
        player.setMediaItem(mediaItem, startPositionMs)
        playlist.clear()
        playlist.add(mediaItem)
        currentMediaItemIndex = 0
    }

    // Same mirror reset as the other setMediaItem overloads, with resetPosition passed through.
    override fun setMediaItem(mediaItem: MediaItem, resetPosition: Boolean) {
        player.setMediaItem(mediaItem, resetPosition)
        playlist.clear()
        playlist.add(mediaItem)
        currentMediaItemIndex = 0
    }

    // When resetPosition is false, the previous shadow index is kept. A CastPlayer is sent the
    // item at that index, or the first item if the index is past the end of the new list.
    override fun setMediaItems(mediaItems: MutableList<MediaItem>, resetPosition: Boolean) {
        // Store the media items in our playlist
        playlist.clear()
        playlist.addAll(mediaItems)

        // Reset the current index if requested
        if (resetPosition) {
            currentMediaItemIndex = 0
        }

        // For CastPlayer, we use a custom playlist management approach
        if (player is CastPlayer && mediaItems.isNotEmpty()) {
            // Only this single trimmed item reaches the receiver; the rest waits in playlist.
            val firstItem = mediaItems.getOrNull(currentMediaItemIndex) ?: mediaItems.first()
            lastCastMetadataKey = createMetadataKey(firstItem)
            val lightweightItem = createLightweightMediaItem(firstItem)
            player.setMediaItem(lightweightItem, resetPosition)
        } else {
            player.setMediaItems(mediaItems, resetPosition)
        }
    }

    // The shadow index is set to startIndex as given. A CastPlayer gets that item, or the first if
    // startIndex is out of range.
    override fun setMediaItems(mediaItems: MutableList<MediaItem>, startIndex: Int, startPositionMs: Long) {
        // Store the media items in our playlist
        playlist.clear()
        playlist.addAll(mediaItems)

        // Set the current index
        currentMediaItemIndex = startIndex

        // For CastPlayer, we use a custom playlist management approach
        if (player is CastPlayer && mediaItems.isNotEmpty()) {
            val itemToPlay = mediaItems.getOrNull(startIndex) ?: mediaItems.first()
            lastCastMetadataKey = createMetadataKey(itemToPlay)
            val lightweightItem = createLightweightMediaItem(itemToPlay)
            // C.TIME_UNSET means no start position was given, so the cast item starts at 0. A
            // local player receives the value unchanged.
            player.setMediaItem(lightweightItem, if (startPositionMs == C.TIME_UNSET) 0L else startPositionMs)
        } else {
            player.setMediaItems(mediaItems, startIndex, startPositionMs)
        }
    }
}
