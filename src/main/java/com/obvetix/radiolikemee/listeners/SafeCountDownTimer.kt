/*
 * Wraps an Android CountDownTimer so each tick and the finish go to an OnCallback, while a running
 * flag is set by start and cleared by stop or by finishing. The fragment form of start launches a
 * collected channel flow through launchOnLifecycle at CREATED; the flow starts the timer, and its
 * awaitClose cancels it once collection ends.
 */
package com.obvetix.radiolikemee.listeners

import android.os.CountDownTimer
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.obvetix.radiolikemee.util.launchOnLifecycle
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collect

class SafeCountDownTimer(
    private val onCallback: OnCallback,
    private val millisInFuture: Long,
    private val countDownInterval: Long
) {
    private var running = false

    private val timer = object : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            onCallback.onFinish()
            // Cleared only after the callback, so isRunning still reports true inside onFinish.
            setRunning(false)
        }

        override fun onTick(millisUntilFinished: Long) {
            onCallback.onTick(millisUntilFinished)
        }
    }

    fun stop() {
        running = false
        timer.cancel()
    }

    fun isRunning() = running

    fun setRunning(running: Boolean) {
        this.running = running
    }

    // Runs the timer while the fragment's lifecycle allows it and cancels it when the flow closes.
    fun start(fragment: Fragment): SafeCountDownTimer {
        fragment.launchOnLifecycle(Lifecycle.State.CREATED) {
            channelFlow<Unit> {
                start()
                // Suspends until the collecting coroutine is cancelled, then stops the timer and
                // clears the flag.
                awaitClose { stop() }
            }.collect()
        }
        return this
    }

    fun start() {
        running = true
        timer.start()
    }

    interface OnCallback {
        fun onFinish()
        fun onTick(millisUntilFinished: Long)
    }
}
