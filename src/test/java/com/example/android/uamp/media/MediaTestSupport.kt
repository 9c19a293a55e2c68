package com.example.android.uamp.media

import android.os.Looper
import com.google.common.util.concurrent.ListenableFuture
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, and so the clock, until [condition] holds; the player and the service also work on other threads. */
internal fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(2)
    }
}

internal fun <T> ListenableFuture<T>.await(): T {
    waitUntil { isDone }
    return get()
}

/** A WAV of silence: 8 kHz, mono, 16 bit. */
internal fun wav(ms: Int = 2000): ByteArray {
    val size = 16 * ms
    return ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(size).array()
}
