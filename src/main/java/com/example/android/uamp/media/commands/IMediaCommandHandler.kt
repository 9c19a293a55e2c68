/*
 * Supplies the buttons for the session's custom commands, lays them out for a station and stream
 * type, and handles a command when a controller sends one.
 */
package com.example.android.uamp.media.commands

import android.os.Bundle
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand

/** The app's custom session commands and their buttons. */
interface IMediaCommandHandler {
    fun getCommandButtons(): List<CommandButton>
    /**
     * Both ids are nullable, so a layout can also be set when no station is current.
     */
    fun setCustomLayout(session: MediaSession, stationId: String?, streamType: String?)
    fun onCustomCommand(session: MediaSession, controller: MediaSession.ControllerInfo, command: SessionCommand, args: Bundle)
}
