package com.obvetix.radiolikemee.wdw

import android.content.Context
import com.bosch.wdw.WDWPushHelper
import com.bosch.wdw.WarningEvent
import com.bosch.wdw.WarningEvent.WarningType
import com.bosch.wdw.evaluation.LocationMonitor
import com.bosch.wdw.evaluation.Monitor
import com.bosch.wdw.evaluation.WarningListener

/**
 * Runs the SDK's location monitor for its view and hands every warning it hears to the view.
 */
class WdwPresenter(private val view: WdwView) {

    interface WdwView {
        fun getContext(): Context
        fun broadcastWarning(event: WarningEvent?)
    }

    private var monitor: Monitor? = null

    private val warningListener = WarningListener { event -> view.broadcastWarning(event) }

    /**
     * The monitor becomes the one that WDW pushes are forwarded to.
     */
    fun start() {
        val locationMonitor = LocationMonitor(view.getContext())
        locationMonitor.addListener(warningListener)
        locationMonitor.evaluate()
        WDWPushHelper.setMonitor(locationMonitor)
        monitor = locationMonitor
    }

    fun stop() {
        monitor?.let {
            WDWPushHelper.setMonitor(null)
            it.removeListener(warningListener)
            it.stop()
        }
        monitor = null
    }

    fun triggerWarning(type: WarningType) {
        view.broadcastWarning(WarningEvent(type))
    }
}
