/*
 * Writes analytics events as info lines to the Android log under one tag, with the event's values
 * in the message text.
 */
package com.obvetix.radiolikemee.commons.tracking

import android.content.Context
import android.util.Log
import com.obvetix.regiocastapi.model.Taxonomy

/**
 * Events for analytics. The analytics service is not rebuilt: each call logs its event.
 */
object EventTracker {

    private const val TAG = "EventTracker"

    @JvmStatic
    fun trackStreamQualityChanged(context: Context?, oldQuality: String?, newQuality: String?) {
        Log.i(TAG, "stream quality changed: $oldQuality -> $newQuality")
    }

    @JvmStatic
    fun trackFavourite(
        context: Context, screen: String?, title: String?, taxonomy: Taxonomy,
        stationId: String, episodeId: String, fav: Boolean, isStation: Boolean
    ) {
        // Values go in as given, so a null title or screen shows as "null". The taxonomy appears
        // by its enum name.
        Log.i(TAG, "favourite: fav=$fav station=$stationId episode=$episodeId title=$title " +
            "taxonomy=${taxonomy.name} screen=$screen isStation=$isStation")
    }
}
