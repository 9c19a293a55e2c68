/*
 * Checks that AWSTokenMigrate.removeOldToken turns legacy Cognito cache entries into an AWSToken
 * only when a device key is stored for the last signed-in user. Every call after the first returns
 * null, whether or not a token was produced.
 */
package com.obvetix.radiolikemee.amazon

import android.content.Context
import com.obvetix.radiolikemee.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AWSTokenMigrateTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * LastAuthUser selects user1, whose tokens sit under keys built from the same prefix. commit
     * writes synchronously, so the next read sees the values.
     */
    private fun storeLegacyTokens() = context.getSharedPreferences("CognitoIdentityProviderCache", Context.MODE_PRIVATE).edit()
        .putString("pool.client.user1.idToken", "id")
        .putString("pool.client.user1.refreshToken", "refresh")
        .putString("pool.client.LastAuthUser", "user1")
        .commit()

    @Test
    fun legacyTokensMigrateOnceAndNeedTheDeviceKey() {
        storeLegacyTokens()
        assertNull(AWSTokenMigrate.removeOldToken(context))
        assertNull(AWSTokenMigrate.removeOldToken(context))

        storeLegacyTokens()
        // The device cache name joins the user pool id from resources and the user name.
        context.getSharedPreferences("CognitoIdentityProviderDeviceCache.${context.getString(R.string.user_pool_id)}.user1", Context.MODE_PRIVATE)
            .edit().putString("DeviceKey", "dk1").commit()
        // Worked example: id token "id", refresh "refresh" and device key "dk1" come back as
        // AWSToken("id", "legacy///refresh///dk:dk1").
        assertEquals(AWSToken("id", "legacy///refresh///dk:dk1"), AWSTokenMigrate.removeOldToken(context))
        assertNull(AWSTokenMigrate.removeOldToken(context))
    }
}
