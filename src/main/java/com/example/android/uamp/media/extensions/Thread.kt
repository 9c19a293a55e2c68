package com.example.android.uamp.media.extensions

/** Name of the calling thread, for logs. */
fun getCurrentThd(): String = Thread.currentThread().name
