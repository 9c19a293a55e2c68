/*
 * Debug screen with two buttons, each of which broadcasts one WDW action through the process-local
 * LocalBroadcastManager. Any receiver registered for that action reacts, and if none is
 * registered, nothing happens.
 */
package com.obvetix.radiolikemee

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.obvetix.radiolikemee.wdw.WdwHelper

/**
 * Developer screen: each button sends one WDW trigger action to the running WDW service.
 */
class DebugActivity : AppCompatActivity() {

    /**
     * The Intent carries only the action and no extras.
     */
    private fun sendAction(action: String) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(action))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)
        findViewById<View>(R.id.debug_trigger_wwd_in_front)
            .setOnClickListener { sendAction(WdwHelper.ACTION_WWD_IN_FRONT) }
        findViewById<View>(R.id.debug_trigger_wrong_way_driver)
            .setOnClickListener { sendAction(WdwHelper.ACTION_WRONG_WAY_DRIVER) }
    }
}
