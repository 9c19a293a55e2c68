package com.obvetix.radiolikemee.http

import android.app.Activity
import android.content.Context
import com.google.gson.reflect.TypeToken
import com.obvetix.radiolikemee.R
import com.obvetix.radiolikemee.storage.SettingsStorage
import com.obvetix.regiocastapi.RegiocastApi
import com.obvetix.regiocastapi.model.Episode
import com.obvetix.regiocastapi.model.NowPlaying
import com.obvetix.regiocastapi.model.Participate
import com.obvetix.regiocastapi.model.Podcast
import com.obvetix.regiocastapi.model.PushNotificationTopicsResponse
import com.obvetix.regiocastapi.model.Station
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.IOException
import java.lang.reflect.Type

/**
 * The app's API. Calls block, so run them off the main thread. An HTTP error or an IO failure gives a
 * failure; an empty body gives a success with null.
 */
class RestApiNew private constructor(private val context: Context) {

    /** Read on every call, so a changed setting applies at once. */
    val baseUrl: String
        get() = SettingsStorage(context).baseUrl ?: context.getString(R.string.api_base_url)

    internal fun <T> call(path: String, type: Type, method: String = "GET", body: RequestBody? = null): Result<T?> =
        runCatching {
            val request = Request.Builder().url(baseUrl + path).method(method, body).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $path")
                val text = response.body?.string()
                if (type == String::class.java) text?.ifEmpty { null } as T? else RegiocastApi.gson.fromJson<T>(text, type)
            }
        }

    fun getPushNotificationTopics(): Result<PushNotificationTopicsResponse?> =
        call("push-notification-topics", PushNotificationTopicsResponse::class.java)

    fun submitParticipation(activity: Activity, body: MultipartBody): Result<Participate?> =
        call("participations", Participate::class.java, "POST", body)

    /** [type] is imprint, privacy or contact; the value is HTML. */
    fun getText(type: String): Result<String?> = call("texts/$type", String::class.java)

    fun getStations(): Result<List<Station>?> = call("stations", object : TypeToken<List<Station>>() {}.type)

    fun getNowPlaying(stationId: String): Result<NowPlaying?> =
        call("stations/$stationId/now-playing", NowPlaying::class.java)

    fun getPodcasts(): Result<List<Podcast>?> = call("podcasts", object : TypeToken<List<Podcast>>() {}.type)

    fun getEpisodes(podcastId: String): Result<List<Episode>?> =
        call("podcasts/$podcastId/episodes", object : TypeToken<List<Episode>>() {}.type)

    companion object {
        private val client = OkHttpClient()

        /** Cheap to make: each call gets one over the current application context. */
        @JvmStatic
        fun getInstance(context: Context) = RestApiNew(context.applicationContext)
    }
}
