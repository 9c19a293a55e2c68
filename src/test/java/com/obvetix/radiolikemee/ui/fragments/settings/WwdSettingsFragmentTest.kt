/*
 * Opens the WWD settings screen from MainActivity with fine location granted, then flips its
 * switch on and off: each click must store the choice through UserDataProvider and start, then
 * stop, WdwLocationService, as recorded by Robolectric's shadow application.
 */
package com.obvetix.radiolikemee.ui.fragments.settings

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import com.obvetix.radiolikemee.MainActivity
import com.obvetix.radiolikemee.R
import com.obvetix.radiolikemee.services.WdwLocationService
import com.obvetix.radiolikemee.storage.UserDataProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WwdSettingsFragmentTest {

    @Test
    fun switchStoresTheChoiceAndStartsOrStopsTheService() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.settings_enable_wwd).performClick()
        // Idling lets the screen opened by the click come up before its switch is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val switch = activity.findViewById<CompoundButton>(R.id.wwd_settings_switch)

        switch.performClick()
        assertEquals(true, UserDataProvider(app).wdwEnabled)
        // nextStartedService hands back the oldest recorded start, so this is the first service
        // the click started.
        assertEquals(WdwLocationService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        switch.performClick()
        assertEquals(false, UserDataProvider(app).wdwEnabled)
        assertEquals(WdwLocationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}
