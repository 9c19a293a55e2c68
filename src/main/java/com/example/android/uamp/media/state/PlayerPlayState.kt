package com.example.android.uamp.media.state

/** The play state with the position at [lastPositionUpdateTime] (elapsed realtime, ms). */
data class PlayerPlayState(
    val state: PlayState,
    val position: Long,
    val lastPositionUpdateTime: Long
)
