/*
 * Abstract Player.Listener. On each onEvents call it reduces the player's flags to one PlayState
 * and stamps it with the current position and elapsed realtime. It then stores the result in a
 * StateFlow and only after that calls the subclass hook, so the flow already holds the new value
 * when onPlayerPlayStateChanged runs.
 */
package com.example.android.uamp.media.state

import android.os.SystemClock
import androidx.media3.common.Player
import com.example.android.uamp.media.logDebug
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Derives a [PlayerPlayState] from each batch of the player's events, publishes it as
 * [playerPlayStateFlow] and hands it to [onPlayerPlayStateChanged].
 */
abstract class PlayerPlayStateListener(loggerID: String) : Player.Listener {

    protected val tag = "PlayerPlayState"
    protected val caller = loggerID

    /**
     * Starts STOPPED at position 0, so collectors have a value before the first event arrives.
     */
    private val mutablePlayerPlayStateFlow = MutableStateFlow(PlayerPlayState(PlayState.STOPPED, 0L, 0L))
    val playerPlayStateFlow: StateFlow<PlayerPlayState> = mutablePlayerPlayStateFlow.asStateFlow()

    override fun onEvents(player: Player, events: Player.Events) {
        // The order of the checks matters. isPlaying wins first. Buffering with playWhenReady true
        // is BUFFERING, as in a stall during playback. Buffering with playWhenReady false, or
        // READY while not playing, is PAUSED. IDLE and ENDED fall through to STOPPED.
        val state = when {
            player.isPlaying -> PlayState.PLAYING
            player.playbackState == Player.STATE_BUFFERING && player.playWhenReady -> PlayState.BUFFERING
            player.playbackState == Player.STATE_BUFFERING || player.playbackState == Player.STATE_READY -> PlayState.PAUSED
            else -> PlayState.STOPPED
        }
        // Ties the position to the elapsed-realtime moment at which it was read.
        val playerPlayState = PlayerPlayState(state, player.currentPosition, SystemClock.elapsedRealtime())
        logDebug(tag) { "[$caller].onEvents: $playerPlayState" }
        // StateFlow drops a value equal to its current one, and the fresh timestamp makes equal
        // consecutive states rare.
        mutablePlayerPlayStateFlow.value = playerPlayState
        onPlayerPlayStateChanged(player, playerPlayState, events)
    }

    abstract fun onPlayerPlayStateChanged(player: Player, playerPlayState: PlayerPlayState, events: Player.Events)
}
