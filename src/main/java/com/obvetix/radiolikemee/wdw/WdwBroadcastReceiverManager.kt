/*
 * Ties a receiver to LocalBroadcastManager, so it only receives broadcasts sent within this app's
 * process that carry one of WdwHelper's two trigger actions. unregister removes the receiver from
 * every filter it was registered with.
 */
package com.obvetix.radiolikemee.wdw

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Registers a receiver for the two local trigger actions.
 */
object WdwBroadcastReceiverManager {

    fun register(context: Context, receiver: BroadcastReceiver) {
        val filter = IntentFilter(WdwHelper.ACTION_WRONG_WAY_DRIVER)
        filter.addAction(WdwHelper.ACTION_WWD_IN_FRONT)
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
    }

    fun unregister(context: Context, receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }
}
