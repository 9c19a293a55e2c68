package com.obvetix.radiolikemee.commons

import android.content.Context

/**
 * Reads what an earlier version of the app kept in its plain (default) SharedPreferences.
 */
object PrefManager {
    private const val KEY_ADVERTISING_ID = "advertising_id"

    @JvmStatic
    fun getAdvertisingId(context: Context): String? =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
            .getString(KEY_ADVERTISING_ID, null)
}
