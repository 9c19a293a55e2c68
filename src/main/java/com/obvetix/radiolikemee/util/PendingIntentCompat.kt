package com.obvetix.radiolikemee.util

import android.app.PendingIntent

object PendingIntentCompat {

    // Every supported version (minSdk 24) knows the flag.
    const val FLAG_IMMUTABLE = PendingIntent.FLAG_IMMUTABLE
}
