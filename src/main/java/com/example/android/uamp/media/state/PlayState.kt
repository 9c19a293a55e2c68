package com.example.android.uamp.media.state

enum class PlayState {
    PLAYING,
    PAUSED,
    BUFFERING,

    /** Idle, ended or failed. */
    STOPPED
}
