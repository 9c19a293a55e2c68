/*
 * Runs a media library service that builds the playback session, answers browse, search and
 * playlist requests from controllers, and switches between local and cast playback. Controllers
 * reach MusicServiceCallback. Its handlers that need catalogue data go through
 * callWhenMusicSourceReady, which waits for the music source's ready callback and for
 * dataCondition, which onMediaSourceRefreshed opens, before they read browseTree or
 * playbackPreparer. ReplaceableForwardingPlayer wraps ExoPlayer or CastPlayer, and the cast
 * availability listener swaps between the two. A player error whose cause looks network-related
 * raises an ongoing notification whose retry action broadcasts back to retryPlayback. onCreate
 * must run before any callback, because mediaSession, notificationManager and packageValidator are
 * lateinit fields assigned there.
 */
package com.example.android.uamp.media

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ConditionVariable
import android.util.Log

import androidx.annotation.OptIn
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.media3.cast.CastPlayer
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaConstants
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult

import com.example.android.uamp.media.commands.IMediaCommandHandler
import com.example.android.uamp.media.data.builderFrom
import com.example.android.uamp.media.data.mediaItemFrom
import com.example.android.uamp.media.data.accessors.MediaItemAccessor
import com.example.android.uamp.media.extensions.getCurrentThd
import com.example.android.uamp.media.library.IMediaMetadataUpdate
import com.example.android.uamp.media.log.CrashlyticsLogHelper
import com.google.android.gms.cast.framework.CastContext
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.Executors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.guava.asListenableFuture

/**
 * This class is the entry point for browsing and playback commands from the APP's UI
 * and other apps that wish to play music via UAMP (for example, Android Auto or
 * the Google Assistant).
 *
 * Browsing begins with the method [MusicService.MusicServiceCallback.onGetLibraryRoot], and
 * continues in the callback [MusicService.MusicServiceCallback.onGetChildren].
 *
 * This class also handles all the playback logic within the app.
 */


@OptIn(UnstableApi::class)
class MusicService : MediaLibraryService() {

    val msTAG = "MusicService"
    /**
     * Runs on the main dispatcher and is cancelled in onDestroy, which also stops the
     * activity-count collector and any pending ad reload.
     */
    val scope = MainScope()

    /**
     * A getter, so every access reads the flow again from the application object.
     */
    private val activeActivitiesFlow get() = appMediaInterface.activeActivitiesFlow

    /**
     * In this class the flag is only written into log messages.
     */
    private var isForegroundService: Boolean = false

    /**
     * Assigned in onCreate. Any earlier access, for example through updateNotificationButtons or
     * mediaMetadataUpdate, throws UninitializedPropertyAccessException.
     */
    private lateinit var mediaSession: MediaLibrarySession
    /**
     * Records the last parent browsed through onGetChildren so onMediaSourceRefreshed can notify
     * that parent. While it is null, a refresh sends no children-changed notification.
     */
    private var currentParentMediaId: String? = null

    /**
     * This list instance is handed to PlaybackPreparer when that is constructed. Reassigning this
     * field afterwards would not change the list the preparer holds.
     */
    private var currentPlaylistItems: MutableList<MediaItem> = ArrayList()

    /**
     * Casts the application on every access. An application that does not implement
     * AppMediaInterface makes this throw ClassCastException.
     */
    private val appMediaInterface: AppMediaInterface
        get() = application as AppMediaInterface

    /**
     * Passes onMediaSourceRefreshed as the source's refresh callback. That callback is what opens
     * dataCondition for waiting requests.
     */
    private val musicSource by lazy { appMediaInterface.createMusicSource(::onMediaSourceRefreshed) }
    private val customCommandHandler: IMediaCommandHandler by lazy { appMediaInterface.createCustomCommandHandler(this, musicSource) }

    /**
     * Built once, on first use, from the handler's buttons. Entries can be null, which is why
     * onConnect and onCustomCommand filter them.
     */
    private val notificationAllCustomCommandButtons by lazy { customCommandHandler.getCommandButtons().map { it.sessionCommand } }

    private val browseTree by lazy { appMediaInterface.createBrowseTree(musicSource) }
    /**
     * Receives a reference to the forwarding player's getter rather than the player itself. The
     * forwarding player is created only when something reads it.
     */
    private val playbackPreparer by lazy { PlaybackPreparer(this, musicSource, appMediaInterface.createAdLoader(), ::replaceableForwardingPlayer, currentPlaylistItems) }

    /**
     * Configure ExoPlayer to handle audio focus for you by calling
     * 'player.setAudioAttributes(AudioAttributes, true)'.
     */
    private val exoPlayer by lazy {
        // Lazy, so it is first built inside onCreate, when the forwarding player is created for
        // the session builder. The player is therefore created on the main thread.
        ExoPlayer.Builder(this)
            .build().apply {
                // The true argument lets ExoPlayer request and release audio focus itself.
                setAudioAttributes(uAmpAudioAttributes, true)
                // Pauses playback when audio output becomes noisy, for example when headphones are
                // unplugged.
                setHandleAudioBecomingNoisy(true)
                // The same listener is also added to the cast player, so network-error handling
                // follows both players.
                addListener(playerListener)
            }
    }

    private fun dataIsAlreadyFetched(): Boolean {
        return dataIsFetched
    }

    /**
     * The function runs on the calling thread only when whenReady returns true and data is already
     * fetched. Otherwise it runs on the single-thread executor after both condition variables
     * open. Because that executor has one thread, queued calls run in submission order, and one
     * blocked call holds up every later one. On both paths, an exception that the function throws
     * fails the returned future.
     */
    private fun <T> callWhenMusicSourceReady(caller: String, function: () -> T): ListenableFuture<T> {
        val conditionVariable = ConditionVariable()
        // whenReady is always evaluated first, so the opener callback is registered even on the
        // fast path. The fast path is taken only when the source reports ready and the catalogue
        // data is also marked fetched.
        return if (musicSource.whenReady(openWhenReady(conditionVariable)) && dataIsAlreadyFetched()) {
            logD(null, msTAG, "$caller.callWhenMusicReady:>>> Futures.immediateFuture: thd: ${getCurrentThd()}")
            // With the direct executor, the function runs at once on the calling thread, and any
            // exception it throws is captured in the future instead of being thrown.
            Futures.submit(Callable { function.invoke() }, MoreExecutors.directExecutor())
        } else {
            executorService.submit(Callable {
                logD(null, msTAG, "$caller.callWhenMusicReady:>>> executorService.Submit: thd: ${getCurrentThd()}")
                // Waits first for the source's ready callback and then for the catalogue fetch.
                // Either one still closed keeps the single executor thread blocked.
                conditionVariable.block()
                dataCondition.block()
                function.invoke()
            })
        }
    }

    /**
     * The id "/" is one of the roots that needFetchPodcastEpisodes excludes. The item is browsable
     * but not playable, so controllers only descend into it.
     */
    private val catalogueRootMediaItem by lazy {
        MediaItem.Builder()
            .setMediaId("/")
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setMediaType(MediaMetadata.MEDIA_TYPE_ALBUM)
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .build()
            )
            .build()
    }

    /**
     * exoPlayer is lazy, so this property is already initialized before the player is first built,
     * even though it is declared later in the class.
     */
    private val uAmpAudioAttributes =
        AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()

    private val replaceableForwardingPlayer by lazy {
        // Starts with ExoPlayer as the active player. The function references let the forwarding
        // player call back into this service for notification buttons, pre-play logging and the
        // ad-reload decision and action.
        ReplaceableForwardingPlayer(this, exoPlayer,
            appMediaInterface.createDisplayMetadataUpdaterList(mediaMetadataUpdate),
            ::updateNotificationButtons,
            ::prePlayAction,
            ::shouldReloadWithAds,
            ::reloadWithAds,
            )
    }

    /**
     * Updates the custom notification buttons for the station and stream type of the given item.
     */
    internal fun updateNotificationButtons(mediaItem: MediaItem): Unit {
        val mediaAccessor = MediaItemAccessor.mediaItemAccessor(mediaItem)
        // The button layout depends on both the station id and the stream type, so the custom
        // layout changes whenever either one changes.
        customCommandHandler.setCustomLayout(mediaSession, mediaAccessor.stationId, mediaAccessor.mediaItemStreamType)

    }

    /**
     * CastContext.getSharedInstance can throw where Cast is unavailable. The catch turns that into
     * null, and the service then plays only through ExoPlayer.
     */
    private val castPlayer: CastPlayer? by lazy {
        try {
            val castContext = CastContext.getSharedInstance(this)
            CastPlayer(castContext, CastMediaItemConverter()).apply {
                setSessionAvailabilityListener(UampCastSessionAvailabilityListener())
                addListener(playerListener)
            }
        } catch (e: Exception) {
            Log.d(msTAG, "${e.message}")
            null
        }
    }


    /**
     * Only the network-error notification is handled here. The flag keeps show and hide calls
     * paired, so hide is not repeated on every state change.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            val cause = error.cause
            if (cause != null) {
                // UnknownHostException and SocketTimeoutException are both subclasses of
                // IOException, so any IOException cause matches this branch. The message test
                // below handles other cause types: "UnknownHostException" must match exactly,
                // while "network" is matched in any case. Only the direct cause is examined.
                if (cause is UnknownHostException ||
                    cause is SocketTimeoutException ||
                    cause is IOException
                ) {
                    hasNetworkError = true
                    showNetworkErrorNotification()
                } else if (cause.message?.contains("UnknownHostException") == true ||
                    cause.message?.contains("network", ignoreCase = true) == true) {
                    hasNetworkError = true
                    showNetworkErrorNotification()
                }
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Reaching STATE_READY after an error clears the flag and the notification. Other
            // states leave both unchanged.
            if (playbackState == Player.STATE_READY && hasNetworkError) {
                hasNetworkError = false
                hideNetworkErrorNotification()
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Starting to play clears the error in the same way, which covers recoveries that are
            // seen through isPlaying rather than through a state change.
            if (isPlaying && hasNetworkError) {
                hasNetworkError = false
                hideNetworkErrorNotification()
            }
        }
    }

    /**
     * Passed to the display metadata updaters. currentMediaItem reads mediaSession, so the
     * updaters must not call it before onCreate has built the session.
     */
    private val mediaMetadataUpdate: IMediaMetadataUpdate by lazy {
            object : IMediaMetadataUpdate {
                override val currentMediaItem: MediaItem?
                    get() = mediaSession.player.currentMediaItem

                override fun updateCastDisplayMetadata(mediaItem: MediaItem) {
                    replaceableForwardingPlayer.updateCastDisplayMetadata(mediaItem)
                }

                override fun isCasting(): Boolean {
                    return replaceableForwardingPlayer.isCasting
                }

                override fun setNewMediaItem(mediaItem: MediaItem) {
                    with(mediaItem) {
                        Log.d(msTAG, "ms.setNewMediaItem: mediaId: $mediaId, title: ${mediaMetadata.title}, artist: ${mediaMetadata.artist}")
                    }
                    val newMediaItem =
                        mediaItemFrom(mediaItem) {
                            // If we have newer Artwork creating a new MediaItem we should disable Fetching
                            // and prevent MediaMetaDataCompat to override our Metadata for this item
                            setMetadataUpdated(true)
                            logDebug(msTAG) { "ms.setNewMediaItem: albumArtUri: ${albumArtUri}" }
                            logDebug(msTAG) { "ms.setNewMediaItem: artworkUriString: ${artworkUriString}" }
                        }
                    // Replacing the item at the current index swaps in the new metadata while the
                    // playlist position is kept.
                    mediaSession.player.replaceMediaItem(
                        mediaSession.player.currentMediaItemIndex,
                        newMediaItem,
                    )
                }
            }
    }

    /**
     * listeningDecorator makes submit return a ListenableFuture, which the session callbacks can
     * return directly.
     */
    private val executorService by lazy { MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor()) }

    /**
     * dataIsFetched and dataCondition are used as a pair. onMediaSourceRefreshed sets the flag
     * true and opens the condition. onGetChildren clears the flag and closes the condition before
     * a podcast fetch. onSetMediaItems clears only the flag and sets it true again once
     * preparation is done.
     */
    private var dataIsFetched = false
    private val dataCondition = ConditionVariable()

    /**
     * One-shot flag. reloadWithAds sets it, and the next shouldReloadWithAds call consumes it.
     */
    private var skipNextAdReload = false

    private lateinit var packageValidator: PackageValidator
    private lateinit var notificationManager: NotificationManager

    private var hasNetworkError = false
    /**
     * Used for both notify and cancel. Showing the error again replaces the existing notification
     * instead of adding a second one.
     */
    private var networkErrorNotificationId = 999

    private val retryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only the retry action does anything. Other actions delivered to the receiver are
            // ignored.
            if (intent?.action == "RETRY_PLAYBACK") {
                retryPlayback()
            }
        }
    }

    /**
     * Order matters here. The notification manager is needed by the channel creation, the receiver
     * must exist before any retry action fires, and the cast choice is made before the session is
     * built so that the session starts on the cast player when a cast session already exists.
     */
    override fun onCreate() {
        super.onCreate()
        CrashlyticsLogHelper.log("onCreate: TriggerPoint: isForegroundService: $isForegroundService")

        // Initialize notification manager and create notification channel
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createNetworkErrorNotificationChannel()

        val intentFilter = IntentFilter("RETRY_PLAYBACK")
        // Not exported, so it only receives broadcasts sent within this app, such as the
        // package-targeted retry intent from createRetryPendingIntent.
        ContextCompat.registerReceiver(this, retryReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Reading castPlayer here triggers its lazy creation, which registers the cast
        // availability listener.
        castPlayer?.let {
            if (it.isCastSessionAvailable) {
                replaceableForwardingPlayer.setPlayer(it)
            }
        }

        val builder = MediaLibrarySession
            .Builder(this, replaceableForwardingPlayer, MusicServiceCallback())
            .setId(packageName)

        val launchIntent = packageManager?.getLaunchIntentForPackage(packageName)

        // getLaunchIntentForPackage can return null. In that case the session has no session
        // activity.
        if (launchIntent != null) {
            builder.setSessionActivity(PendingIntent.getActivity(this, 0, launchIntent,
                PendingIntent.FLAG_IMMUTABLE
            ))
        }
        mediaSession = builder.build()

        // Both onGetSession and onGetLibraryRoot check callers against this validator.
        packageValidator = PackageValidator(this, R.xml.allowed_media_browser_callers)

        scope.launch(Dispatchers.IO) {
            // Collects on the IO dispatcher but switches to Main to stop playback, because the
            // player was built on the main thread and must be used there. For example, Destroyed
            // with a count of 0 stops the player and the service, while Created only logs.
            activeActivitiesFlow.collect {
                when (it) {
                    is ActivityCount.Created -> {
                        Log.d("TriggerPoint", "ms.activityCount.created: ${it.count}")
                    }

                    is ActivityCount.Destroyed -> {
                        if (it.count < 1) {
                            withContext(Dispatchers.Main) {
                                stopExoAndStopSelf()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * unregisterReceiver and cancel are wrapped together, so a failure in the first step is logged
     * and the second step is skipped.
     */
    override fun onDestroy() {
        super.onDestroy()

        CrashlyticsLogHelper.log("ms.OnDestroy")
        logDebug("TriggerPoint") {"ms.onDestroy isForegroundService: ${isForegroundService}"}
        try {

            unregisterReceiver(retryReceiver)
            hideNetworkErrorNotification()
        } catch (e: Exception) {
            Log.e(msTAG, "Error during cleanup", e)
        }

        // Releases the session first and then the active player.
        with(mediaSession) {
            release()
            // The player is released in every state, idle too; the player not in use is released
            // beside it.
            player.release()
        }
        (if (replaceableForwardingPlayer.isCasting) exoPlayer else castPlayer)?.release()

        // Cancelling the scope ends the activity collector and any coroutine still running from
        // reloadWithAds or onSetMediaItems.
        scope.cancel("MusicService.onDestroy")
    }


    /**
     * Skips notification updates while the forwarding player reports cast navigation. On API 31
     * and higher, a ForegroundServiceStartNotAllowedException is logged and ignored. Every other
     * exception, and any exception below API 31, is rethrown.
     */
    override fun onUpdateNotification(session: MediaSession, startInForegroundRequired: Boolean) {
        if (replaceableForwardingPlayer.isCastNavigating) {
            return
        }
        try {
            super.onUpdateNotification(session, startInForegroundRequired)
        } catch (e: Exception) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                if (e is android.app.ForegroundServiceStartNotAllowedException) {
                    Log.w(msTAG, "ForegroundServiceStartNotAllowedException: App is in background, cannot start foreground service")
                } else {
                    throw e
                }
            } else {
                throw e
            }
        }
    }


    /**
     * Handed to the forwarding player as its pre-play hook. It only logs, and only when the
     * session's notification controller is connected.
     */
    private fun prePlayAction(): Unit {
        mediaSession.mediaNotificationControllerInfo
            ?.takeIf { mediaSession.isMediaNotificationController(it) }
            ?.run {
                Log.e("ZHB", "MediaNotificationController")
            }
    }

    /**
     * Does nothing when there is no current item. Otherwise it rebuilds that item with a different
     * ad loading mode, builds a playlist for it and replaces the player's items. Favourite streams
     * are passed to buildPlaylist with the inverse flag, as in onSetMediaItems.
     */
    internal fun reloadWithAds() {
        val currentMediaItem = mediaSession.player.currentMediaItem ?: return
        val updatedMediaItem = builderFrom(currentMediaItem) {
            setAdLoadingMode(2)
        }.build()
        
        // Skip the next ad check to prevent reloading with ads again
        skipNextAdReload = true
        
        val mediaAccessor = MediaItemAccessor.mediaItemAccessor(updatedMediaItem)
        val playlist = playbackPreparer.buildPlaylist(updatedMediaItem, !mediaAccessor.isFavoriteStream)
        
        // indexOf returns -1 when the updated item is not in the playlist. -1 becomes 0, so
        // playback starts at the first entry.
        val startIndex = playlist.indexOf(updatedMediaItem).let { if (it >= 0) it else 0 }
        
        scope.launch {
            val preparedMediaItems = playbackPreparer.onPrepareFromMedia(
                mediaAccessor,
                mediaSession,
                playlist,
                startIndex,
                C.TIME_UNSET
            )

            val firstMediaItem = preparedMediaItems.firstOrNull()
            Log.d(msTAG, "buildPlaylist: first mediaItem before filtering = ${firstMediaItem?.mediaId}")

            // 检查第一个 MediaItem 是否包含 vast 标签
            val hasVastAudio = firstMediaItem?.mediaId?.startsWith("vast_") == true
            // When the prepared list begins with a "vast_" item, playback starts at index 0 so
            // that item plays first. Otherwise it uses the index computed before preparation.
            val finalStartIndex = if(hasVastAudio) 0 else startIndex

            mediaSession.player.setMediaItems(preparedMediaItems.toList(), finalStartIndex, C.TIME_UNSET)

            mediaSession.player.prepare()
            mediaSession.player.play()
        }
    }
    
    /**
     * Returns true only when no skip is pending, the player is READY, a current item exists, its
     * id does not start with "vast_", and its stream type is "STREAM" or "FAVOURITE_STREAM". For
     * example, the first call after reloadWithAds returns false and clears the flag, and a later
     * call on a READY "STREAM" item returns true.
     */
    internal fun shouldReloadWithAds(): Boolean {
        // If we just reloaded with ads, don't reload again
        if (skipNextAdReload) {
            skipNextAdReload = false
            return false
        }
        
        val player = mediaSession.player
        if (player.playbackState != Player.STATE_READY) {
            return false
        }

        val currentMediaItem = player.currentMediaItem ?: return false
        if (currentMediaItem.mediaId.startsWith("vast_")) return false
        val mediaAccessor = MediaItemAccessor.mediaItemAccessor(currentMediaItem)
        val streamType = mediaAccessor.mediaItemStreamType
        return streamType == "STREAM" || streamType == "FAVOURITE_STREAM"

    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? {
        // Allow the system's media controller and any trusted app to connect.
        if ("android.media.session.MediaController" != controllerInfo.packageName) {
            // Verifies that the browser is allowed to access the MediaBrowser.
            if (!packageValidator.isKnownCaller(controllerInfo.packageName, controllerInfo.uid)) {
                // Returning null rejects the connection.
                return null
            }
        }

        return mediaSession
    }

    private fun onMediaSourceRefreshed() {
        // The tree is rebuilt before the notification and before dataCondition opens, so requests
        // released by the condition read the new tree.
        browseTree.initMusicSource()
        currentParentMediaId?.let {
            mediaSession.notifyChildrenChanged(it, 10, null)
        }
        dataIsFetched = true
        dataCondition.open()
    }

    /**
     * Stops and clears ExoPlayer directly, leaves the foreground with its notification removed,
     * and then stops the service, which leads to onDestroy.
     */
    internal fun stopExoAndStopSelf() {
        exoPlayer.stop()

        exoPlayer.clearMediaItems()

        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun removeNowPlayingNotification() {
        stopForeground(true)
    }

    private fun createNetworkErrorNotificationChannel() {
        val channel = NotificationChannel(
            NETWORK_ERROR_CHANNEL_ID,
            "Network Error Notifications",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications for network connectivity issues"
        }
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * The notification is ongoing and not auto-cancelled, so it stays until
     * hideNetworkErrorNotification cancels it. Its retry action sends the broadcast that
     * retryReceiver handles.
     */
    private fun showNetworkErrorNotification() {
        val retryPendingIntent = createRetryPendingIntent()

        val notification = NotificationCompat.Builder(this, NETWORK_ERROR_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(getString(R.string.notification_no_internet_title))
            .setContentText(getString(R.string.notification_no_internet_message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(false)
            .setOngoing(true)
            .addAction(
                android.R.drawable.ic_menu_rotate,
                getString(R.string.notification_no_internet_button),
                retryPendingIntent
            ).build()

        notificationManager.notify(networkErrorNotificationId, notification)
    }

    private fun hideNetworkErrorNotification() {
         notificationManager.cancel(networkErrorNotificationId)
    }

    private fun createRetryPendingIntent(): PendingIntent {
        val intent = Intent("RETRY_PLAYBACK").apply {
            setPackage(packageName)
        }

        // The fixed request code and FLAG_UPDATE_CURRENT make every call reuse and update one
        // PendingIntent. FLAG_IMMUTABLE keeps the intent's contents fixed.
        return PendingIntent.getBroadcast(
            this,
            999,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Does nothing when no item is loaded, and the notification then stays. After an error the
     * player is normally idle, so that state needs prepare before play, and an ended item is
     * restarted from position 0.
     */
    private fun retryPlayback() {
        val player = mediaSession.player

        if (player.currentMediaItem == null) {
            return
        }

        hasNetworkError = false

        when (player.playbackState) {
            Player.STATE_IDLE -> {

                player.prepare()
                player.play()
            }
            Player.STATE_BUFFERING -> {

                player.play()
            }
            Player.STATE_READY -> {

                player.play()
            }
            Player.STATE_ENDED -> {

                player.seekTo(0L)
                player.play()
            }
        }

        hideNetworkErrorNotification()
    }

    /**
     * Removes only the exact query keys "lat" and "lon" and keeps the other keys. For example
     * "...?lat=1&lon=2&q=x" becomes "...?q=x". The substring test also matches keys such as
     * "flat=", which rebuilds the URI without removing anything. A repeated key keeps all of
     * its values. Items without a URI, or without these substrings, are returned unchanged.
     */
    private fun stripLatLon(item: MediaItem): MediaItem {
        item.localConfiguration?.uri?.let { uri ->
            val str = uri.toString()
            val containsKeys =
                str.contains("lon=") || str.contains("lat=")

            if (containsKeys) {
                val parsedUri = Uri.parse(str)
                val cleanedUri = parsedUri.buildUpon()
                    .clearQuery()

                parsedUri.queryParameterNames
                    .filter { it !in listOf("lon", "lat") }
                    .forEach { key ->
                        parsedUri.getQueryParameters(key).forEach { value -> cleanedUri.appendQueryParameter(key, value) }
                    }
                val result = cleanedUri.build()
                return item.buildUpon().setUri(result).build()
            }
        }
        return item
    }

    /**
     * Inner class, so the callbacks read and change the service's fields directly.
     */
    private inner class MusicServiceCallback : MediaLibrarySession.Callback {

        // <editor-fold id="playback>
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo
        ): MediaSession.ConnectionResult {
            // Starts from the default session commands, adds REFRESH and the non-null button
            // commands, and keeps the default player commands.
            val connectionResult = super.onConnect(session, controller)
            val availableSessionCommands = connectionResult.availableSessionCommands.buildUpon()

            // Library browsing commands
            availableSessionCommands.add(SessionCommand("com.obvetix.radiolikemee.music.REFRESH", Bundle()))

            notificationAllCustomCommandButtons.forEach {
                if (it != null) {
                    availableSessionCommands.add(it)
                }
            }


            return MediaSession.ConnectionResult.accept(availableSessionCommands.build(), connectionResult.availablePlayerCommands)
        }


        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle
        ): ListenableFuture<SessionResult> {

            // The handler sees every command, REFRESH included. REFRESH and the commands of the
            // app's own buttons succeed; any other command reports a bad-value error.
            customCommandHandler.onCustomCommand(session, controller, customCommand, args)

            // REFRESH is matched first, so it triggers refresh even if a button used the same
            // action.
            return when (customCommand.customAction) {
                "com.obvetix.radiolikemee.music.REFRESH" -> {
                    refresh()
                    Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                }

                in notificationAllCustomCommandButtons.mapNotNull { it?.customAction } ->
                    Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))

                else -> {
                    // Other unknown commands (e.g., from other controllers or notifications not handled by an extension)
                    Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_BAD_VALUE))
                }
            }
        }

        /**
         * An id not found in the tree gives a successful result that holds MediaItem.EMPTY, not an
         * error.
         */
        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String
        ): ListenableFuture<LibraryResult<MediaItem>> {
            return callWhenMusicSourceReady("onGetItem") {
                val mediaItem = browseTree.getMediaItemByMediaId(mediaId) ?: MediaItem.EMPTY
                val params = androidx.media3.session.MediaLibraryService.LibraryParams.Builder().build()
                LibraryResult.ofItem(mediaItem, params)
            }
        }

        /**
         * Returns the slice for a zero-based page. With 25 items and a page size of 10, page 0
         * gives items 0 to 9, page 2 gives items 20 to 24, and page 3 starts at 30, which is at
         * least 25, so it is empty.
         */
        private fun paginateMediaItems(list: List<MediaItem>?, page: Int, pageSize: Int): ImmutableList<MediaItem> {
            if (list.isNullOrEmpty() || pageSize <= 0 )
                return ImmutableList.of()

            val fromIndex = page * pageSize

            if (fromIndex >= list.size)
                return ImmutableList.of()

            val toIndex = Math.min(fromIndex + pageSize, list.size)
            return ImmutableList.copyOf(list.subList(fromIndex, toIndex))
        }

        /**
         * When the first request runs on the calling thread and finds a podcast that needs
         * episodes, it closes dataCondition, starts the fetch and sets isFetchingEpisodes. Its
         * empty result is then replaced by a second request. That request waits on the executor
         * until onMediaSourceRefreshed reopens dataCondition, and then pages the refreshed list.
         */
        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: androidx.media3.session.MediaLibraryService.LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            var isFetchingEpisodes = false
            var listenableFuture: ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = callWhenMusicSourceReady("onGetChildren.begin") {
                currentParentMediaId = parentId
                val list = browseTree.get(parentId)

                if (needFetchPodcastEpisodes(parentId, list)) {
                    dataIsFetched = false
                    dataCondition.close()
                    isFetchingEpisodes = true
                    fetchPodcastEpisodes(list)
                    val params =
                        androidx.media3.session.MediaLibraryService.LibraryParams.Builder().build()
                    LibraryResult.ofItemList(ImmutableList.of<MediaItem>(), params)
                } else {
                    val params = androidx.media3.session.MediaLibraryService.LibraryParams.Builder().build()
                    LibraryResult.ofItemList(paginateMediaItems(list, page, pageSize), params)
                }
            }
            if (isFetchingEpisodes) {
                listenableFuture = callWhenMusicSourceReady("onGetChildren.isFE") {
                    currentParentMediaId = parentId

                    val list = browseTree.get(parentId)
                    val params =
                        androidx.media3.session.MediaLibraryService.LibraryParams.Builder()
                            .build()
                    LibraryResult.ofItemList(paginateMediaItems(list, page, pageSize), params)

                }
            }
            return listenableFuture
        }

        private fun fetchPodcastEpisodes(list: List<MediaItem>?) {
            // Fetches the series for the first item's id only.
            musicSource.getPodcastSeries(list?.get(0)?.mediaId)
        }

        private fun needFetchPodcastEpisodes(
            parentId: String,
            list: List<MediaItem>?
        ): Boolean {
            // Root ids, stream and favourite prefixes, and null or empty lists never trigger a
            // fetch. Otherwise a fetch is needed when any item has the podcast type and a flag that is
            // exactly false; a null flag does not count.
            if (parentId == browseTree.podcastRoot ||
                parentId == "/" || parentId.startsWith("streams_root/") || parentId.startsWith("favorite_root/") || list == null
            ) {
                return false
            }
            if (list.isEmpty()) {
                return false
            }

            return list.any { MediaItemAccessor.mediaItemAccessor(it).mediaType == MediaMetadata.MEDIA_TYPE_PODCAST && it.mediaMetadata.isBrowsable == false }
        }

        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: List<MediaItem>
        ): ListenableFuture<List<MediaItem>> {
            return callWhenMusicSourceReady("onAddMediaItems") {
                // Replaces each controller item with the full item from the tree. An id missing
                // from the tree makes !! throw, which fails the returned future.
                mediaItems.map { browseTree.getMediaItemByMediaId(it.mediaId)!! }
            }
        }

        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: List<MediaItem>,
            startIndexFromController: Int,
            startPositionMsFromController: Long
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            // Clearing the flag makes callWhenMusicSourceReady take the executor path. The
            // blocking get calls below then wait on that thread and not on the main thread, where
            // the coroutines they wait for run.
            dataIsFetched = false
            logD(null, msTAG, "onSetMediaItems: BEGIN thd: ${getCurrentThd()}")
            return callWhenMusicSourceReady("onSetMediaItems") {
                // Only the first requested item is used. An empty list throws here and fails the
                // future.
                val mediaItem = mediaItems[0]
                val mediaAccessor = MediaItemAccessor.mediaItemAccessor(mediaItem)
                val isFavoriteStream = mediaAccessor.isFavoriteStream
                logI(msTAG) {
                    "onSetMediaItems: mediaItem: adLoadingMode: ${mediaAccessor.adLoadingMode}, mist: ${mediaAccessor.mediaItemStreamType}, " +
                    "mediaId: ${mediaAccessor.mediaId}, thd:[${getCurrentThd()}]"
                }
                val gettedItem = playbackPreparer.findMediaItemById(mediaItem.mediaId, isFavoriteStream)
                // When the looked-up item has the requested id, the controller's start position,
                // ad mode, favourite flag and autoplay setting are copied onto it. Otherwise the
                // looked-up item is used unchanged, and it may be null.
                val updatedMediaItem = if (gettedItem?.mediaId == mediaAccessor.mediaId) {
                    builderFrom(gettedItem) {
                        setSeekToPosition(startPositionMsFromController)
                        setAdLoadingMode(mediaAccessor.adLoadingMode)
                        setFavoriteStream(isFavoriteStream)
                        setAutoPlayEnabled(mediaAccessor.isAutoPlayEnabled)
                    }.build()
                } else {
                    gettedItem
                }
                val playlist = playbackPreparer.buildPlaylist(updatedMediaItem, !mediaAccessor.isFavoriteStream)
                
                val startIndex = playlist.indexOf(updatedMediaItem).let { if (it >= 0) it else 0 }
                
                // Runs preparation in the main scope and blocks the executor thread until it
                // finishes.
                val preparedMediaItems = scope.async {
                    playbackPreparer.onPrepareFromMedia(
                        updatedMediaItem?.let { MediaItemAccessor.mediaItemAccessor(it) },
                        mediaSession,
                        playlist,
                        startIndex,
                        startPositionMsFromController
                    )
                }.asListenableFuture().get()


                logD(msTAG, "onSetMediaItems: 2")
                scope.launch {
                    // Set from the main scope, so later requests can again take the fast path.
                    dataIsFetched = true
                }
                runCatching {
                    // Reads the player's audio attributes on the main thread and waits for the
                    // result. A failure is only logged.
                    scope.launch {
                        val audioAttributes = mediaSession.player.audioAttributes
                        Log.d(msTAG, "onSetMediaItems: audio usage: ${audioAttributes.usage}")
                    }.asCompletableFuture().get()
                }.onFailure {
                    Log.d(msTAG, "onSetMediaItems: ${it.message}")
                }


                // Start from the first item when the prepared playlist begins with an ad
                 val firstMediaItem = preparedMediaItems.firstOrNull()
                 Log.d(msTAG, "buildPlaylist: first mediaItem before filtering = ${firstMediaItem?.mediaId}")

                 val hasVastAudio = firstMediaItem?.mediaId?.startsWith("vast_") == true

                val finalStartIndex = if(hasVastAudio) 0 else startIndex

                // Location counts as available only when fine or coarse permission is granted and
                // location is enabled on the device. Otherwise "lat" and "lon" are removed from
                // every prepared URI.
                val mediaItemsToPlay =
                    if (isLocationAvailable()) {
                        preparedMediaItems
                    } else {
                        // We do NOT have location
                        // delete lon and lat
                        preparedMediaItems.map { stripLatLon(it)  }
                    }

                MediaSession.MediaItemsWithStartPosition(mediaItemsToPlay, finalStartIndex, startPositionMsFromController)
            }
        }

        override fun onSearch(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            params: androidx.media3.session.MediaLibraryService.LibraryParams?
        ): ListenableFuture<LibraryResult<Void>> {
            return callWhenMusicSourceReady("onSearch") {

                // Only the result count is reported here, to this browser. onGetSearchResult runs
                // the same search again to return the items.
                val searchList = musicSource.search(query, params?.extras ?: Bundle())
                mediaSession.notifySearchResultChanged(browser, query, searchList.size, params)
                LibraryResult.ofVoid()
            }
        }

        override fun onSubscribe(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            params: androidx.media3.session.MediaLibraryService.LibraryParams?
        ): ListenableFuture<LibraryResult<Void>> {
            // Answers at once without waiting for the music source. Success requires the tree to
            // have a child list for the parent.
            return if (browseTree.get(parentId) != null) {
                Futures.immediateFuture(LibraryResult.ofVoid())
            } else {
                Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE))
            }
        }

        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: androidx.media3.session.MediaLibraryService.LibraryParams?
        ): ListenableFuture<LibraryResult<MediaItem>> {

            val isKnownCaller = packageValidator.isKnownCaller(browser.packageName, browser.uid)

            // Set the content style parameters
            val extras = Bundle().apply {
                // These hints ask browsers to show both browsable and playable children as list
                // items.
                putBoolean(
                    "android.media.browse.CONTENT_STYLE_SUPPORTED",
                    true
                )
                putInt(
                    "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
                    MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM
                )
                putInt(
                    "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT",
                    MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM
                )
            }

            val rootParams = androidx.media3.session.MediaLibraryService.LibraryParams.Builder()
                .setExtras(extras)
                .build()

            // Unknown callers get MediaItem.EMPTY instead of the catalogue root, and the app is
            // notified only for known callers.
            val catalogueRootMediaItem = if (isKnownCaller) {
                val applicationInterface = application as? AppMediaInterface
                applicationInterface?.appConnectedToService(browser.packageName)
                catalogueRootMediaItem
            } else {
                MediaItem.EMPTY
            }


            return Futures.immediateFuture(
                LibraryResult.ofItem(
                    catalogueRootMediaItem, rootParams
                )
            )
        }

        override fun onGetSearchResult(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            page: Int,
            pageSize: Int,
            params: androidx.media3.session.MediaLibraryService.LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            return callWhenMusicSourceReady("onGetSearchResult") {
                val searchList = musicSource.search(query, params?.extras ?: Bundle())
                // Passes on the caller's params, which may be null, rather than building new ones.
                LibraryResult.ofItemList(paginateMediaItems(searchList, page, pageSize), params)
            }
        }

        // </editor-fold>
    }

    private fun refresh() {
        // Only starts the refresh. Requests waiting for data are released when
        // onMediaSourceRefreshed runs.
        musicSource.refresh()
    }

    private fun isLocationAvailable(): Boolean {

        val hasFine = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val enabled = LocationManagerCompat.isLocationEnabled(lm)
        // Either permission is enough, but only while the device's location setting is on.
        return (hasFine || hasCoarse) && enabled
    }

    /**
     * Opens the condition whether or not loading succeeded, so waiting requests run even after a
     * failed load. A failure is only logged.
     */
    private fun openWhenReady(conditionVariable: ConditionVariable): (Boolean) -> Unit = { success ->
        if (!success) {
            Log.e(msTAG, "loading music source failed")
        }
        conditionVariable.open()
    }

    companion object {
        const val NETWORK_ERROR_CHANNEL_ID = "network_error_channel"
    }

    private inner class UampCastSessionAvailabilityListener : SessionAvailabilityListener {

        /**
         * Called when a cast session becomes available to the device.
         */
        override fun onCastSessionAvailable() {
            // This listener is registered only on a non-null castPlayer, so castPlayer is non-null
            // whenever this runs.
            replaceableForwardingPlayer.setPlayer(castPlayer!!)
        }

        /**
         * Called when a cast session becomes unavailable.
         */
        override fun onCastSessionUnavailable() {
            // Returns playback to the local ExoPlayer when the cast session ends.
            replaceableForwardingPlayer.setPlayer(exoPlayer)
        }
    }
}
