/*
 * Moves a signed-in user's tokens out of the Cognito SharedPreferences caches and deletes those
 * caches once they are read. removeOldToken returns null when any required value is missing.
 * Otherwise it returns an AWSToken whose refresh token also carries the device key.
 */
package com.obvetix.radiolikemee.amazon

import android.content.Context
import com.obvetix.radiolikemee.R

object AWSTokenMigrate {

    private const val AWS_COGNITO_CACHE = "CognitoIdentityProviderCache"

    private const val ACCESS_TOKEN_KEY = ".idToken"
    private const val REFRESH_TOKEN_KEY = ".refreshToken"
    private const val USER_ID_KEY = ".LastAuthUser"

    private const val AWS_COGNITO_DEVICE_CACHE = "CognitoIdentityProviderDeviceCache"

    private const val DEVICE_KEY = "DeviceKey"

    const val TAG = "AWSTokenMigrate"

    fun removeOldToken(context: Context): AWSToken? {
        val sharedPref = context.getSharedPreferences(AWS_COGNITO_CACHE, Context.MODE_PRIVATE)
        val prefs = sharedPref.all
        if (prefs.isEmpty()) {
            return null
        }

        var accessToken: String? = null
        var refreshToken: String? = null
        var userId: String? = null

        // Keys are matched by suffix, so if several keys share a suffix, the last one iterated
        // wins.
        prefs.entries.forEach {
            when {
                it.key.endsWith(ACCESS_TOKEN_KEY) -> accessToken = it.value as? String
                it.key.endsWith(REFRESH_TOKEN_KEY) -> refreshToken = it.value as? String
                it.key.endsWith(USER_ID_KEY) -> userId = it.value as? String
            }
        }

        if (accessToken.isNullOrBlank() || refreshToken.isNullOrBlank() || userId.isNullOrBlank()) {
            return null
        }

        // This cache is deleted before the device key is looked up, so it is gone even when the
        // device key check below returns null.
        context.deleteSharedPreferences(AWS_COGNITO_CACHE)

        val userPoolId = context.resources.getString(R.string.user_pool_id)
        // With user pool id P and user U, this reads the file
        // CognitoIdentityProviderDeviceCache.P.U.
        val fileName = "$AWS_COGNITO_DEVICE_CACHE.$userPoolId.$userId"
        val deviceKey = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            .getString(DEVICE_KEY, null)

        if (deviceKey.isNullOrBlank()) {
            return null
        }

        context.deleteSharedPreferences(fileName)

        // A refresh token abc with device key xyz becomes legacy///abc///dk:xyz.
        refreshToken = "legacy///$refreshToken///dk:$deviceKey"

        return AWSToken(accessToken!!, refreshToken!!)
    }
}
