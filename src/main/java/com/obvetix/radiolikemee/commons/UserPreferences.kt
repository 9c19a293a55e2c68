package com.obvetix.radiolikemee.commons

import android.content.Context
import com.obvetix.radiolikemee.storage.UserDataProvider
import com.obvetix.regiocastapi.model.login.Profile

/**
 * The user's profile, favourite stations and notification type, kept by [UserDataProvider].
 */
class UserPreferences private constructor(context: Context) {

    private val userDataProvider = UserDataProvider(context)

    var profile: Profile?
        get() = userDataProvider.profile
        set(value) {
            userDataProvider.profile = value
        }

    fun isFavourite(id: String?): Boolean = id != null && userDataProvider.favoriteStations.contains(id)

    fun addFavourite(id: String) = userDataProvider.addFavoriteStation(id)

    fun removeFavourite(id: String) = userDataProvider.removeFavoriteStation(id)

    fun setTypeNotification(typeNotification: TypeNotification) =
        userDataProvider.setTypeNotification(typeNotification.name)

    companion object {
        /** Cheap to make: each call gets one over the current application context. */
        @JvmStatic
        fun getInstance(context: Context) = UserPreferences(context.applicationContext)
    }
}
