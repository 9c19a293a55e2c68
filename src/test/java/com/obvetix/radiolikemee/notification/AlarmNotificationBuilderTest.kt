/*
 * For one titled alarm and one untitled alarm, builds the notification and checks the title, with
 * the default title string used when the alarm's title is null, and the fixed text. It also checks
 * the action labels: stop, plus snooze only for the first alarm. The full-screen intent must carry
 * the same Alarm under ARG_ALARM. Starting AlarmActivity from that intent must show the title as
 * the first content child.
 */
package com.obvetix.radiolikemee.notification

import android.app.Notification
import android.widget.TextView
import androidx.core.content.IntentCompat
import com.obvetix.radiolikemee.R
import com.obvetix.radiolikemee.model.Alarm
import com.obvetix.radiolikemee.ui.screens.alarm.AlarmActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmNotificationBuilderTest {

    @Test
    fun snoozeActionOnlyWhenSnoozeIsEnabled() {
        val context = RuntimeEnvironment.getApplication()
        val stop = context.getString(R.string.alarm_trigger_notification_stop)
        val snooze = context.getString(R.string.alarm_trigger_notification_snooze)
        // Each alarm is paired with its expected action labels, in order.
        for ((alarm, actions) in listOf(Alarm("Morning", true) to listOf(stop, snooze), Alarm(null, false) to listOf(stop))) {
            val notification = AlarmNotificationBuilder(context, alarm).buildNotification()
            val title = alarm.title ?: context.getString(R.string.alarm_default_title)
            assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
            assertEquals(
                "Good morning! Wake up with ${context.getString(R.string.app_name)}",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
            )
            assertEquals(actions, notification.actions.map { it.title.toString() })
            // savedIntent is the intent wrapped inside the full-screen PendingIntent.
            val fullScreen = shadowOf(notification.fullScreenIntent).savedIntent
            // Equality here shows the Alarm survives the parcel round trip.
            assertEquals(alarm, IntentCompat.getParcelableExtra(fullScreen, "ARG_ALARM", Alarm::class.java))
            val screen = Robolectric.buildActivity(AlarmActivity::class.java, fullScreen).setup().get()
            // The cast assumes the first child of the content view is a TextView; any other view
            // fails the test.
            assertEquals(title, (screen.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text)
        }
    }
}
