/*
 * Tests helpers that tie work to Android lifecycles, driven through Robolectric controllers and
 * the main looper. SafeCallbackFlow runs its block once after binding to a created activity and
 * runs its close block only on destroy. SafeCountDownTimer started with a fragment ticks until the
 * host is destroyed, then stops without finishing. safeGlobalLayoutFlow runs once for an attached
 * view, and never for a detached one or after the activity is gone. Posted work runs only when the
 * looper is idled, so each check follows an idle.
 */
package com.obvetix.radiolikemee.listeners

import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LifecycleListenersTest {

    /**
     * A getter, so each use shadows the current main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun callbackFlowRunsWhileTheActivityIsCreatedAndClosesOnDestroy() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).create()
        val calls = mutableListOf<String>()
        SafeCallbackFlow({ calls += "run" }, { calls += "close" }).bindToActivity(controller.get())
        // Pausing and stopping do not trigger the close block; only destroy does.
        controller.start().resume().pause().stop()
        looper.idle()
        assertEquals(listOf("run"), calls)
        controller.destroy()
        looper.idle()
        assertEquals(listOf("run", "close"), calls)
    }

    @Test
    fun countDownTimerTicksWithTheFragmentAndStopsWhenItIsDestroyed() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val fragment = Fragment()
        controller.get().supportFragmentManager.beginTransaction().add(fragment, null).commitNow()
        var ticks = 0
        var finished = false
        val timer = SafeCountDownTimer(object : SafeCountDownTimer.OnCallback {
            override fun onFinish() { finished = true }
            override fun onTick(millisUntilFinished: Long) { ticks++ }
        }, 1000, 100).start(fragment)
        // 350 ms of looper time gives a few ticks, well before the 1000 ms finish.
        looper.idleFor(Duration.ofMillis(350))
        assertTrue(timer.isRunning() && ticks > 0)
        controller.destroy()
        val ticksAtDestroy = ticks
        // Two seconds is past the original finish time, yet there are no further ticks and no
        // onFinish.
        looper.idleFor(Duration.ofSeconds(2))
        assertFalse(timer.isRunning() || finished)
        assertEquals(ticksAtDestroy, ticks)
    }

    @Test
    fun globalLayoutFlowRunsOnceAndIsRemovedWithTheActivity() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val activity = controller.get()
        val view = View(activity)
        activity.setContentView(view)
        val detached = View(activity)
        var runs = 0
        view.safeGlobalLayoutFlow({ runs++ }, activity)
        // Adds 10, so any run of the detached view's block would push the final count past 1.
        detached.safeGlobalLayoutFlow({ runs += 10 }, activity)
        looper.idle()
        view.viewTreeObserver.dispatchOnGlobalLayout()
        looper.idle()
        // A second layout pass must not run the block again.
        view.viewTreeObserver.dispatchOnGlobalLayout()
        controller.destroy()
        looper.idle()
        detached.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(1, runs)
    }
}
