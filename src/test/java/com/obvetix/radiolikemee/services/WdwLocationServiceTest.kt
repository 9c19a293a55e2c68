/*
 * Runs WdwLocationService under Robolectric with fine location granted and listens for its local
 * warning broadcasts. Pushes go through PushServiceHandler. A simulated GPS fix after a valid push
 * should produce a WWDInFront warning, and the DebugActivity trigger button should produce IAmWWD.
 * awaitWarning polls the main looper until a broadcast has been collected. The second test checks
 * that starting the service again and then destroying it leaves no GPS location requests
 * registered.
 */
package com.obvetix.radiolikemee.services

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bosch.wdw.WDWPushHelper
import com.bosch.wdw.parser.fix
import com.bosch.wdw.parser.wdwJson
import com.google.firebase.messaging.RemoteMessage
import com.obvetix.pushServices.RemoteMassage
import com.obvetix.radiolikemee.DebugActivity
import com.obvetix.radiolikemee.R
import com.obvetix.radiolikemee.notification.PushServiceHandler
import com.obvetix.radiolikemee.wdw.WdwBroadcastIntentFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WdwLocationServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled by the local receiver on the main thread and consumed oldest first by awaitWarning.
     */
    private val warnings = ArrayList<Intent>()

    private fun push(json: String) {
        // The payload goes under the SDK's data key, and RemoteMassage wraps both the data map and
        // the original message.
        val message = RemoteMessage.Builder("wdw@fcm.googleapis.com").addData(WDWPushHelper.DATA_KEY, json).build()
        PushServiceHandler(app).onMessageReceived(RemoteMassage(message.data, message))
    }

    /**
     * Polls up to 250 times, 20 ms apart, about five seconds, draining the main looper each round.
     * If nothing arrived, removeAt(0) throws and the test fails.
     */
    private fun awaitWarning(): String? {
        for (i in 0 until 250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (warnings.isNotEmpty()) break
            Thread.sleep(20)
        }
        return warnings.removeAt(0).getStringExtra(WdwBroadcastIntentFactory.EXTRA_WARNING_TYPE)
    }

    @Test
    fun wdwPushAndTriggerActionEndInAWarningBroadcast() {
        // Granted before the service starts, since the service asks for location updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                warnings.add(intent)
            }
        }, IntentFilter(WdwBroadcastIntentFactory.ACTION_WARNING))
        val service = Robolectric.buildService(WdwLocationService::class.java).create().startCommand(0, 1)
        // A foreground notification shows the start command put the service in the foreground.
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)

        push("{")
        // Malformed JSON produces exactly one error log under the SDK helper's tag.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("[WDW-SDK] WDWPushHelper").single().type)
        push(wdwJson())
        // The location arrives after the valid push and leads to the WWDInFront warning.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix(500.0, 180f))
        assertEquals("WWDInFront", awaitWarning())

        Robolectric.buildActivity(DebugActivity::class.java).setup().get()
            .findViewById<View>(R.id.debug_trigger_wrong_way_driver).performClick()
        // The debug trigger sends its own warning type through the same broadcast.
        assertEquals("IAmWWD", awaitWarning())
        service.destroy()
    }

    @Test
    fun aSecondStartStopsTheEarlierPresenter() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = Robolectric.buildService(WdwLocationService::class.java).create().startCommand(0, 1)
        push(wdwJson())
        // A second start command with start id 2, followed by destroy, must leave no GPS requests
        // behind from the earlier start.
        service.startCommand(0, 2).destroy()
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        assertTrue(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }
}
