package com.example.android.uamp.media.log

import android.util.Log

/**
 * Stand-in for the crash-report service's breadcrumb log (crash reports are not rebuilt): the
 * messages go to the device log.
 */
object CrashlyticsLogHelper {

    @JvmStatic
    fun log(message: String) {
        Log.i("Crashlytics", message)
    }
}
