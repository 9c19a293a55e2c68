package com.obvetix.radiolikemee.wdw

import android.content.Intent
import com.bosch.wdw.WarningEvent

/**
 * The local broadcast of a warning: its type's name and its distance in meters.
 */
object WdwBroadcastIntentFactory {

    const val ACTION_WARNING = "com.obvetix.radiolikemee.wdw.WARNING"
    const val EXTRA_WARNING_TYPE = "warning_type"
    const val EXTRA_DISTANCE = "distance"

    fun createIntent(event: WarningEvent?): Intent {
        val intent = Intent(ACTION_WARNING)
        event?.let {
            intent.putExtra(EXTRA_WARNING_TYPE, it.currentWarningType?.name)
            intent.putExtra(EXTRA_DISTANCE, it.distance)
        }
        return intent
    }
}
