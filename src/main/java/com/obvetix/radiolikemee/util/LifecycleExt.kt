package com.obvetix.radiolikemee.util

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs [block] each time the owner (a Fragment or a FragmentActivity) reaches [state], and cancels
 * it when the owner falls below that state.
 */
fun LifecycleOwner.launchInState(state: Lifecycle.State, block: suspend CoroutineScope.() -> Unit): Job =
    lifecycleScope.launch { repeatOnLifecycle(state, block) }

/**
 * The same for a fragment's own lifecycle.
 */
fun Fragment.launchOnLifecycle(state: Lifecycle.State, block: suspend CoroutineScope.() -> Unit): Job =
    launchInState(state, block)

/**
 * Runs [block] only the first time the activity reaches [state], cancelled when it falls below it.
 */
fun FragmentActivity.launchOnLifecycleOnce(state: Lifecycle.State, block: suspend CoroutineScope.() -> Unit): Job {
    var started = false
    return launchInState(state) {
        if (!started) {
            started = true
            block()
        }
    }
}
