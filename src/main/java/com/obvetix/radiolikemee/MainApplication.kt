package com.obvetix.radiolikemee

import android.app.Application
import android.content.Context
import com.example.android.uamp.media.AppMediaInterface
import com.example.android.uamp.media.MusicService
import com.example.android.uamp.media.library.IMediaMetadataUpdate
import com.example.android.uamp.media.library.MusicSource
import com.google.firebase.FirebaseApp
import com.obvetix.radiolikemee.music.AppMedia
import com.obvetix.radiolikemee.ui.fragments.login.data.PreLoginConfig
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/**
 * Starts Koin (the Context and the PreLoginConfig that the code looks up) and Firebase; the media
 * parts that MusicService asks for come from [AppMedia].
 */
class MainApplication : Application(), AppMediaInterface {

    // Kotlin allows no `this` in a delegation clause (`AppMediaInterface by AppMedia(this)`), so the
    // members are handed on one by one.
    private val appMedia = AppMedia(this)

    override val activeActivitiesFlow get() = appMedia.activeActivitiesFlow
    override fun createMusicSource(onRefreshed: () -> Unit) = appMedia.createMusicSource(onRefreshed)
    override fun createCustomCommandHandler(service: MusicService, source: MusicSource) =
        appMedia.createCustomCommandHandler(service, source)
    override fun createBrowseTree(source: MusicSource) = appMedia.createBrowseTree(source)
    override fun createAdLoader() = appMedia.createAdLoader()
    override fun createDisplayMetadataUpdaterList(update: IMediaMetadataUpdate) =
        appMedia.createDisplayMetadataUpdaterList(update)
    override fun appConnectedToService(packageName: String) = appMedia.appConnectedToService(packageName)

    override fun onCreate() {
        super.onCreate()
        // A process may make more than one application (Robolectric makes one per test): the last
        // one's Koin and Firebase go, so that none of them keeps an old context.
        stopKoin()
        startKoin {
            modules(module {
                single<Context> { this@MainApplication }
                single { PreLoginConfig(this@MainApplication) }
            })
        }
        FirebaseApp.getApps(this).forEach { it.delete() }
        // The placeholder project in the resources (google_app_id, …)
        FirebaseApp.initializeApp(this)
    }
}
