/*
 * Supplies MusicService with the app's own parts, each built when the service asks for it: an
 * ApiMusicSource, the favourite command handler, a browse tree over the source, the ad loader and
 * a now-playing metadata updater. It also keeps a count of live activities through lifecycle
 * callbacks and sends each change as a Created or Destroyed event on a shared flow.
 */
package com.obvetix.radiolikemee.music

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.example.android.uamp.media.ActivityCount
import com.example.android.uamp.media.AdLoader
import com.example.android.uamp.media.AppMediaInterface
import com.example.android.uamp.media.MusicService
import com.example.android.uamp.media.commands.IMediaCommandHandler
import com.example.android.uamp.media.library.BrowseTree
import com.example.android.uamp.media.library.DisplayMetadataUpdater
import com.example.android.uamp.media.library.IMediaMetadataUpdate
import com.example.android.uamp.media.library.MusicSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * The app's media parts for [MusicService]; the application class delegates
 * [AppMediaInterface] to it. Counts the app's live activities for [activeActivitiesFlow]
 * (an activity destroyed only to be created again for a configuration change is not reported).
 */
class AppMedia(private val application: Application) : AppMediaInterface {

    /**
     * There is no replay and there are 16 extra buffer slots, so tryEmit never suspends. A
     * collector that starts late sees only later changes, and an event is dropped if the buffer is
     * full.
     */
    private val activityCounts = MutableSharedFlow<ActivityCount>(extraBufferCapacity = 16)
    /**
     * Changed only from activity lifecycle callbacks, which run on the main thread.
     */
    private var activityCount = 0

    override val activeActivitiesFlow: Flow<ActivityCount> = activityCounts

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Pre-increment sends the new count: the first activity emits Created(1).
                activityCounts.tryEmit(ActivityCount.Created(++activityCount))
            }

            override fun onActivityDestroyed(activity: Activity) {
                // The count drops even for a configuration change, because the re-created activity
                // will pass through onActivityCreated again. Rotating a single activity goes
                // silently to 0 and then emits Created(1), so it is not counted twice.
                activityCount--
                if (!activity.isChangingConfigurations) {
                    activityCounts.tryEmit(ActivityCount.Destroyed(activityCount))
                }
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    /**
     * Each call builds a new ApiMusicSource, which starts loading at once.
     */
    override fun createMusicSource(onRefreshed: () -> Unit): MusicSource = ApiMusicSource(application, onRefreshed)

    /**
     * The service serves as the handler's Context for strings and stored favourites.
     */
    override fun createCustomCommandHandler(service: MusicService, source: MusicSource): IMediaCommandHandler =
        FavouriteCommandHandler(service, source)

    override fun createBrowseTree(source: MusicSource) = BrowseTree(application, source)

    override fun createAdLoader(): AdLoader = AppAdLoader()

    override fun createDisplayMetadataUpdaterList(update: IMediaMetadataUpdate): List<DisplayMetadataUpdater> =
        listOf(NowPlayingMetadataUpdater(update))

    /**
     * Only logs the package name of each app that connects.
     */
    override fun appConnectedToService(packageName: String) {
        Log.d("AppMedia", "connected to MusicService: $packageName")
    }
}
