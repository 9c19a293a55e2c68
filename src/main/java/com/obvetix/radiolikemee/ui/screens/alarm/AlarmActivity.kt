/*
 * Shows a single TextView with the title that AlarmHelper builds for the Alarm parcelable in the
 * starting intent. When that extra is missing, the text stays empty.
 */
package com.obvetix.radiolikemee.ui.screens.alarm

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import com.obvetix.radiolikemee.commons.alarm.AlarmHelper
import com.obvetix.radiolikemee.model.Alarm

/**
 * Opened by the alarm notification; shows the title of the alarm in ARG_ALARM.
 */
class AlarmActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // IntentCompat reads the typed parcelable extra in one way on every API level.
        val alarm = IntentCompat.getParcelableExtra(intent, ARG_ALARM, Alarm::class.java)
        setContentView(TextView(this).apply {
            text = alarm?.let { AlarmHelper.getAlarmTitle(context, it) }
        })
    }

    companion object {
        const val ARG_ALARM = "ARG_ALARM"
    }
}
