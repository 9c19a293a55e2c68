package com.obvetix.radiolikemee.http

import android.app.Activity
import android.content.Context
import com.obvetix.radiolikemee.storage.UserDataProvider
import com.obvetix.regiocastapi.model.login.ResponseError
import com.obvetix.regiocastapi.model.login.Update
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.concurrent.thread

/**
 * The signed-in user's account: logged in means a stored profile. Favourite changes go to the profile API.
 */
class NewProfileRestApi private constructor(private val context: Context) {

    interface Callback<T> {
        fun onResult(data: T?, error: ResponseError?)
    }

    fun isLoggedIn(): Boolean = UserDataProvider(context).profile != null

    fun logout(activity: Activity) {
        UserDataProvider(activity).clearAccount()
    }

    /**
     * Adds (POST) or removes (DELETE) the station in the background; the callback runs on the main
     * thread, with null data when the request failed.
     */
    fun updateFavourite(activity: Activity, fav: Boolean, stationId: String, callback: Callback<Update>) {
        val userId = UserDataProvider(context).profile?.userId
        thread {
            val result = RestApiNew.getInstance(context)
                .call<Update>("profile/$userId/favourites/$stationId", Update::class.java, if (fav) "POST" else "DELETE", if (fav) EMPTY_BODY else null)
            activity.runOnUiThread {
                callback.onResult(result.getOrNull(), result.exceptionOrNull()?.let { ResponseError(it.message) })
            }
        }
    }

    companion object {
        private val EMPTY_BODY = ByteArray(0).toRequestBody()
        /** Cheap to make: each call gets one over the current application context. */
        @JvmStatic
        fun getInstance(context: Context) = NewProfileRestApi(context.applicationContext)
    }
}
