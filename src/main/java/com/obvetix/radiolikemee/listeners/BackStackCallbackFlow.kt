/*
 * Ties a stored Runnable to back stack changes, registering the listener only while the flow is
 * collected.
 */
package com.obvetix.radiolikemee.listeners

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collect

class BackStackCallbackFlow {

    /**
     * Must be set before any back stack change, since reading an unset lateinit throws.
     */
    private lateinit var callback: Runnable

    // Runs the callback on every back stack change until the collecting coroutine is cancelled.
    private suspend fun collectBackStack(activity: FragmentActivity) {
        callbackFlow<Unit> {
            val listener = FragmentManager.OnBackStackChangedListener {
                callback.run()
            }

            activity.supportFragmentManager.addOnBackStackChangedListener(listener)

            // Suspends until collection is cancelled, then unregisters the listener from the
            // manager.
            awaitClose { activity.supportFragmentManager.removeOnBackStackChangedListener(listener) }
        }.collect()
    }
}
