/*
 * Persists the start page's list of Config objects as one JSON array in its own SharedPreferences
 * file.
 */
package com.obvetix.radiolikemee.storage

import android.content.Context
import com.obvetix.regiocastapi.RegiocastApi
import com.obvetix.regiocastapi.model.Config
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class StartPageConfigStorage(context: Context) {

    companion object {
        private const val KEY_START_PAGE_CONFIG = "start_page_config"

        /**
         * TypeToken keeps the List<Config> element type that a class literal would erase, so Gson
         * builds Config objects.
         */
        private val configListType: Type = object : TypeToken<List<Config>>() {}.type
    }

    private val prefs =
        SharedPrefsDataProvider(context, "de.regiocast.radio80s80s.start-page-config", RegiocastApi.gson)

    var configs: List<Config>
        get() = prefs.readValue<List<Config>?>(KEY_START_PAGE_CONFIG, configListType) ?: ArrayList()
        set(value) = prefs.writeValue(KEY_START_PAGE_CONFIG, value)
}
