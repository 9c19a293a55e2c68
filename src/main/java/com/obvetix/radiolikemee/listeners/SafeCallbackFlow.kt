/*
 * Pairs a start action with a close action on a fragment's or activity's lifecycle. Each bind
 * method starts a coroutine through launchInState with CREATED. In that coroutine, an empty
 * callbackFlow runs block when collected and closeBlock when cancelled.
 */
package com.obvetix.radiolikemee.listeners

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.obvetix.radiolikemee.util.launchInState
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collect

class SafeCallbackFlow(
    private val block: Runnable,
    private val closeBlock: Runnable
) {

    fun bindToFragment(fragment: Fragment) {
        fragment.launchInState(Lifecycle.State.CREATED) {
            callbackFlow<Unit> {
                block.run()

                // The flow never emits, so collect stays suspended here until the coroutine is
                // cancelled, which then runs closeBlock.
                awaitClose { closeBlock.run() }
            }.collect()
        }
    }

    /**
     * Works the same as bindToFragment, with the activity as the lifecycle owner.
     */
    fun bindToActivity(activity: FragmentActivity) {
        activity.launchInState(Lifecycle.State.CREATED) {
            callbackFlow<Unit> {
                block.run()

                awaitClose { closeBlock.run() }
            }.collect()
        }
    }
}
