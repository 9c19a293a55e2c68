package com.obvetix.radiolikemee.commons.tracking

import android.util.Log

/**
 * Screen views for analytics. The analytics service is not rebuilt: each call logs its event.
 */
object ScreenTracker {

    private const val TAG = "ScreenTracker"

    @JvmStatic
    fun trackSettingsScreen() {
        Log.i(TAG, "screen: settings")
    }

    @JvmStatic
    fun trackStreamQualityScreen() {
        Log.i(TAG, "screen: stream quality")
    }

    @JvmStatic
    fun trackImprintScreen() {
        Log.i(TAG, "screen: imprint")
    }
}
