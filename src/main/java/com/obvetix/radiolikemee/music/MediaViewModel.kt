package com.obvetix.radiolikemee.music

import android.app.Application
import android.content.ComponentName
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.example.android.uamp.media.MusicService

/** The UI's link to [MusicService]: a media browser connected to the service's session. */
class MediaViewModel(application: Application) : AndroidViewModel(application) {

    private val browserFuture = MediaBrowser.Builder(
        application,
        SessionToken(application, ComponentName(application, MusicService::class.java))
    ).buildAsync()

    /** The favourites in the browse tree follow the stored list. */
    fun refreshFavourites() = refresh()

    /** Has the service load its catalogue again. */
    fun refresh() {
        browserFuture.addListener({
            runCatching { browserFuture.get().sendCustomCommand(SessionCommand(REFRESH, Bundle.EMPTY), Bundle.EMPTY) }
        }, ContextCompat.getMainExecutor(getApplication()))
    }

    override fun onCleared() {
        MediaBrowser.releaseFuture(browserFuture)
    }

    private companion object {
        const val REFRESH = "com.obvetix.radiolikemee.music.REFRESH"
    }
}
