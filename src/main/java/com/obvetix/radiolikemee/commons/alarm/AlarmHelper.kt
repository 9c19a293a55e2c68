package com.obvetix.radiolikemee.commons.alarm

import android.content.Context
import com.obvetix.radiolikemee.R
import com.obvetix.radiolikemee.model.Alarm

object AlarmHelper {

    /**
     * The alarm's own title, or the default alarm title when it has none.
     */
    fun getAlarmTitle(context: Context, alarm: Alarm): String =
        alarm.title?.takeIf { it.isNotBlank() } ?: context.getString(R.string.alarm_default_title)
}
