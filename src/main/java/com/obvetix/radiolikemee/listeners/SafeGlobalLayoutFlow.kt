/*
 * Runs a block once, after the view's next global layout, inside a coroutine started by
 * launchOnLifecycleOnce at CREATED; a channel flow owns the layout listener, and its awaitClose
 * detaches it.
 */
package com.obvetix.radiolikemee.listeners

import android.view.View
import android.view.ViewTreeObserver
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.obvetix.radiolikemee.util.launchOnLifecycleOnce
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collect

// Runs the block on the next global layout, then removes the listener.
fun View.safeGlobalLayoutFlow(block: Runnable, activity: FragmentActivity) {
    activity.launchOnLifecycleOnce(Lifecycle.State.CREATED) {
        channelFlow<Unit> {
            val listener = ViewTreeObserver.OnGlobalLayoutListener {
                block.run()
                // Closing the flow runs awaitClose, which removes the listener so later layouts do
                // not run the block again.
                close()
            }
            viewTreeObserver.addOnGlobalLayoutListener(listener)
            awaitClose {
                viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        }.collect()
    }
}
