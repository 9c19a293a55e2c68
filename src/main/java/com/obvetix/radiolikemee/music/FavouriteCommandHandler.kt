/*
 * Gives the media session a heart button for stations. setCustomLayout shows one button whose icon
 * and label follow whether the station is a stored favourite, and shows no buttons for other
 * items. The command toggles the favourite of the playing item, redraws the button, and asks the
 * music source to reload so the favourites folder matches.
 */
package com.obvetix.radiolikemee.music

import android.content.Context
import android.os.Bundle
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import com.example.android.uamp.media.commands.IMediaCommandHandler
import com.example.android.uamp.media.data.accessors.MediaItemAccessor
import com.example.android.uamp.media.library.MusicSource
import com.obvetix.radiolikemee.R
import com.obvetix.radiolikemee.commons.UserPreferences

/**
 * The favourite button of a playing station: its command adds the current station to the stored
 * favourites or removes it, and reloads the source so that the favourites follow.
 */
class FavouriteCommandHandler(private val context: Context, private val musicSource: MusicSource) : IMediaCommandHandler {

    /**
     * Both heart states send this same command. Whether to add or remove is decided from the
     * stored state, not from which button was pressed.
     */
    private val favouriteCommand = SessionCommand(ACTION_FAVOURITE, Bundle.EMPTY)

    private fun button(isFavourite: Boolean) =
        CommandButton.Builder(if (isFavourite) CommandButton.ICON_HEART_FILLED else CommandButton.ICON_HEART_UNFILLED)
            .setDisplayName(context.getString(if (isFavourite) R.string.media_favourite_remove else R.string.media_favourite_add))
            .setSessionCommand(favouriteCommand)
            .build()

    /**
     * Offers both the empty and the filled heart. They differ only in icon and label.
     */
    override fun getCommandButtons() = listOf(button(false), button(true))

    override fun setCustomLayout(session: MediaSession, stationId: String?, streamType: String?) {
        // Only station items, STREAM or FAVOURITE_STREAM, get the button. Podcast episodes and
        // items without a station id get an empty layout.
        val isStation = stationId != null && (streamType == "STREAM" || streamType == "FAVOURITE_STREAM")
        session.setCustomLayout(if (isStation) listOf(button(UserPreferences.getInstance(context).isFavourite(stationId))) else emptyList())
    }

    override fun onCustomCommand(session: MediaSession, controller: MediaSession.ControllerInfo, command: SessionCommand, args: Bundle) {
        // Other custom actions are ignored here.
        if (command.customAction != ACTION_FAVOURITE) return
        // Nothing happens if nothing is playing or the playing item carries no station id.
        val item = MediaItemAccessor.mediaItemAccessor(session.player.currentMediaItem ?: return)
        val stationId = item.stationId ?: return
        val userPreferences = UserPreferences.getInstance(context)
        // Toggles the stored favourite: for station "42", a favourite is removed and a
        // non-favourite is added.
        if (userPreferences.isFavourite(stationId)) userPreferences.removeFavourite(stationId) else userPreferences.addFavourite(stationId)
        // The button is redrawn before the reload, so it shows the new state at once, while the
        // catalogue follows after the background load.
        setCustomLayout(session, stationId, item.mediaItemStreamType)
        musicSource.refresh()
    }

    companion object {
        const val ACTION_FAVOURITE = "com.obvetix.radiolikemee.music.FAVOURITE"
    }
}
