/*
 * Foreground service that runs a WdwPresenter and connects it to broadcasts in both directions.
 * onCreate registers actionReceiver through WdwBroadcastReceiverManager, and onDestroy unregisters
 * it after stopping the presenter. onStartCommand puts the service in the foreground with a WDW
 * notification and starts a fresh presenter. Received actions become presenter warnings, and the
 * presenter's broadcastWarning calls go out as local broadcasts.
 */
package com.obvetix.radiolikemee.services

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bosch.wdw.WarningEvent
import com.bosch.wdw.WarningEvent.WarningType
import com.obvetix.radiolikemee.wdw.WdwBroadcastIntentFactory
import com.obvetix.radiolikemee.wdw.WdwBroadcastReceiverManager
import com.obvetix.radiolikemee.wdw.WdwHelper
import com.obvetix.radiolikemee.wdw.WdwNotificationBuilder
import com.obvetix.radiolikemee.wdw.WdwPresenter

private const val WDW_NOTIFICATION_ID = 1

class WdwLocationService : Service(), WdwPresenter.WdwView {

    private lateinit var wdwPresenter: WdwPresenter

    override fun getContext(): Context {
        return applicationContext
    }

    override fun broadcastWarning(event: WarningEvent?) {
        // LocalBroadcastManager delivers the warning intent only to receivers inside this app's
        // process.
        LocalBroadcastManager
            .getInstance(this)
            .sendBroadcast(
                WdwBroadcastIntentFactory.createIntent(
                    event
                )
            )
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        WdwBroadcastReceiverManager.register(
            applicationContext,
            actionReceiver
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        wdwPresenter.stop()
        WdwBroadcastReceiverManager.unregister(applicationContext, actionReceiver)
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        val wdwNotification = WdwNotificationBuilder(applicationContext).build()
        startForeground(WDW_NOTIFICATION_ID, wdwNotification)
        // Each start command stops any earlier presenter, then creates and starts a new one.
        if (::wdwPresenter.isInitialized) wdwPresenter.stop()
        wdwPresenter = WdwPresenter(this)
        wdwPresenter.start()
        // START_NOT_STICKY means that if the system kills the service, it is not recreated until
        // another start command arrives.
        return START_NOT_STICKY
    }

    /**
     * Property initializers run at construction, so this receiver exists before onCreate registers
     * it, even though it is declared further down.
     */
    private val actionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            action?.let {
                // A wrong-way-driver action maps to IAmWWD and any other non-null action to
                // WWDInFront. A null action is ignored.
                val isWWD =
                    WdwHelper.isWrongWayDriverAction(action)
                wdwPresenter.triggerWarning(
                    if (isWWD) WarningType.IAmWWD else WarningType.WWDInFront
                )
            }
        }
    }
}
