/*
 * Checks the preference-backed stores under Robolectric: each test writes through one instance and
 * reads back through a new one on the same Context, so a pass means the value reached
 * SharedPreferences. The prefs helper opens the same named files directly, so tests can plant raw
 * JSON text or inspect what was stored. MemoryDataProvider is checked for sharing and clearing its
 * in-memory bundles by name.
 */
package com.obvetix.radiolikemee.storage

import android.content.Context
import com.obvetix.radiolikemee.commons.TypeNotification
import com.obvetix.radiolikemee.commons.UserPreferences
import com.obvetix.radiolikemee.ui.fragments.settings.StreamQuality
import com.obvetix.regiocastapi.RegiocastApi
import com.obvetix.regiocastapi.model.Config
import com.obvetix.regiocastapi.model.login.Profile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    /**
     * Robolectric gives each test a fresh application whose SharedPreferences start empty, which
     * the null and default assertions rely on.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun prefs(name: String) = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test
    fun settingsRoundTripAndDefaults() {
        val settings = SettingsStorage(context)
        assertNull(settings.baseUrl)
        assertEquals(StreamQuality.HQ, settings.streamQuality)
        settings.baseUrl = "http://example.test/"
        settings.streamQuality = StreamQuality.LQ
        // Reading through new instances shows the values went to the preferences file, not only
        // into the writing object.
        assertEquals("http://example.test/", SettingsStorage(context).baseUrl)
        assertEquals(StreamQuality.LQ, SettingsStorage(context).streamQuality)
        settings.streamQuality = StreamQuality.MQ
        assertEquals("med", settings.streamQuality.toString())
        settings.clearBaseUrl()
        assertNull(settings.baseUrl)
        // an unknown key gives high quality, malformed JSON reads as missing
        prefs("de.regiocast.radio80s80s.settings").edit()
            .putString("stream_quality", "\"ultra\"").putString("base_url", "{").commit()
        // The earlier settings instance sees the raw edit, so it reads the file on each access
        // instead of keeping what it last wrote.
        assertEquals(StreamQuality.HQ, settings.streamQuality)
        assertNull(settings.baseUrl)
    }

    @Test
    fun startPageConfigsRoundTripAndDefault() {
        val storage = StartPageConfigStorage(context)
        assertEquals(emptyList<Config>(), storage.configs)
        storage.configs = listOf(Config("a"), Config("b"))
        assertEquals(listOf(Config("a"), Config("b")), StartPageConfigStorage(context).configs)
    }

    @Test
    fun userDataRoundTripAndDefaults() {
        val user = UserDataProvider(context)
        assertNull(user.profile)
        assertNull(user.wdwEnabled)
        assertEquals(emptyList<String>(), user.favoriteStations)
        user.profile = Profile("u1", "a@example.test")
        user.wdwEnabled = false
        user.addFavoriteStation("a")
        user.addFavoriteStation("b")
        // The expected [b, a] only follows if this second add appends a duplicate, giving [a, b,
        // a], and the remove below drops just the first a.
        user.addFavoriteStation("a")
        user.removeFavoriteStation("a")
        UserPreferences.getInstance(context).setTypeNotification(TypeNotification.AIR_SHIP)
        val again = UserDataProvider(context)
        assertEquals(Profile("u1", "a@example.test"), again.profile)
        assertEquals(false, again.wdwEnabled)
        assertEquals(listOf("b", "a"), again.favoriteStations)
        // The notification type set through UserPreferences lands in the profile preferences file
        // as the JSON string of its name.
        assertEquals("\"AIR_SHIP\"", prefs("de.regiocast.radio80s80s.profile").getString("type_notification", null))
    }

    @Test
    fun advertisingIdFallbackIsStoredOnce() {
        // With no id stored anywhere the first read makes one and writes it back, since the next
        // instance returns the same value.
        val random = UserDataProvider(context).advertisingId
        assertEquals(random, UserDataProvider(context).advertisingId)
        val legacy = prefs(context.packageName + "_preferences")
        legacy.edit().putString("advertising_id", "legacy-id").commit()
        // A stored id outranks the advertising_id key in the default preferences file, named
        // package name plus "_preferences".
        assertEquals(random, UserDataProvider(context).advertisingId)
        // a blank stored id counts as missing: the earlier version's id is taken and kept
        UserDataProvider(context).advertisingId = " "
        assertEquals("legacy-id", UserDataProvider(context).advertisingId)
        legacy.edit().clear().commit()
        // Still the legacy value after that file is cleared, so it was copied into
        // UserDataProvider's own store when adopted.
        assertEquals("legacy-id", UserDataProvider(context).advertisingId)
    }

    @Test
    fun clearAccountRemovesOnlyTheAccount() {
        val user = UserDataProvider(context)
        user.profile = Profile("u1", null)
        user.addFavoriteStation("a")
        user.verificationEmail = "a@example.test"
        user.zipCode = "12345"
        user.gdprConsent = "yes"
        user.advertisingId = "ad-id"
        // Of the six fields set, profile, favourites and verification email are wiped, while zip
        // code, consent and advertising id survive.
        user.clearAccount()
        assertNull(user.profile)
        assertEquals(emptyList<String>(), user.favoriteStations)
        assertNull(user.verificationEmail)
        assertEquals("12345", user.zipCode)
        assertEquals("yes", user.gdprConsent)
        assertEquals("ad-id", user.advertisingId)
    }

    @Test
    fun memoryProvidersShareBundlesByNameAndClearAll() {
        val first = MemoryDataProvider("memory-test", RegiocastApi.gson)
        val second = MemoryDataProvider("memory-test", RegiocastApi.gson)
        val other = MemoryDataProvider("memory-other", RegiocastApi.gson)
        first.writeValue("k", "v")
        other.writeValue("o", "w")
        assertEquals("v", second.readValue<String>("k", String::class.java))
        assertNull(other.readValue<String>("k", String::class.java))
        // clearAll empties every bundle, yet providers made earlier keep working and still share
        // what is written afterwards.
        MemoryDataProvider.clearAll()
        assertNull(second.readValue<String>("k", String::class.java))
        assertNull(other.readValue<String>("o", String::class.java))
        first.writeValue("k", "after")
        assertEquals("after", second.readValue<String>("k", String::class.java))
    }
}
