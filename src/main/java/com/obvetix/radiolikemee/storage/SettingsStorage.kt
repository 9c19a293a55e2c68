/*
 * Persists app settings in a SharedPreferences file through SharedPrefsDataProvider, with each
 * value JSON-encoded under its own key.
 */
package com.obvetix.radiolikemee.storage

import android.content.Context
import com.obvetix.radiolikemee.ui.fragments.settings.StreamQuality
import com.obvetix.regiocastapi.RegiocastApi

class SettingsStorage(context: Context) {

    companion object {
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_STREAM_QUALITY = "stream_quality"
    }

    private val prefs = SharedPrefsDataProvider(context, "de.regiocast.radio80s80s.settings", RegiocastApi.gson)

    /**
     * Setting null stores JSON null, which reads back as null, while clearBaseUrl drops the key
     * instead.
     */
    var baseUrl: String?
        get() = prefs.readValue(KEY_BASE_URL, String::class.java)
        set(value) = prefs.writeValue(KEY_BASE_URL, value)

    fun clearBaseUrl() {
        prefs.remove(KEY_BASE_URL)
    }

    /**
     * Stored as the value's toString text and parsed back by StreamQuality.fromString, which
     * receives null when nothing is stored.
     */
    var streamQuality: StreamQuality
        get() {
            val streamQualityString = prefs.readValue<String>(KEY_STREAM_QUALITY, String::class.java)
            return StreamQuality.fromString(streamQualityString)
        }
        set(value) = prefs.writeValue(KEY_STREAM_QUALITY, value.toString())
}
