/*
 * Holds the user's account, favorites, consent and tracking flags in one SharedPreferences file,
 * and each property reads and writes its own key as JSON through SharedPrefsDataProvider. Reads
 * return null, or an empty list for list properties, when the key is absent or unparseable, so
 * callers must handle an unset value. Setting a nullable property to null stores JSON null, which
 * reads back as null. Only advertisingId writes during a read.
 */
package com.obvetix.radiolikemee.storage

import android.content.Context
import com.obvetix.radiolikemee.commons.PrefManager
import com.obvetix.regiocastapi.RegiocastApi
import com.obvetix.regiocastapi.model.login.Profile
import com.obvetix.regiocastapi.model.login.Schema
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.UUID

class UserDataProvider(context: Context) {

    companion object {
        private const val KEY_PROFILE = "profile"
        private const val KEY_SCHEMA = "schema"
        private const val KEY_FAVORITE_STATIONS = "favorite_stations"
        private const val KEY_TYPE_NOTIFICATION = "type_notification"
        private const val KEY_VERIFICATION_EMAIL = "verification_email"
        private const val KEY_DATA_PRIVACY = "data_privacy"
        private const val KEY_FIRST_TIME = "location_first_time"
        private const val KEY_AIRSHIP_NOTIFICATION_SCREEN_FIRST_TIME = "airship_notification_screen_first_time"
        private const val KEY_REGION = "region"
        private const val KEY_WELCOME_INFO = "welcome_info"
        private const val KEY_ZIP_CODE = "zip_code"
        private const val KEY_COUNTRY = "country"
        private const val KEY_GDPR_CONSENT = "gdpr_consent"
        private const val KEY_PERSONAL_CONTENT_ENABLED = "personal_content_enabled"
        private const val KEY_AWS_ENDPOINT = "aws_endpoint"
        private const val KEY_EMETRIQ_ENABLED = "emetriq_enabled"
        private const val KEY_ADJUST_ENABLED = "adjust_enabled"
        private const val KEY_ADSWIZZ_ENABLED = "adswizz_enabled"
        private const val KEY_ONE_PLUS_X_ENABLED = "one_plus_x_enabled"
        private const val KEY_WDW_ENABLED = "wdw_enabled"
        private const val KEY_SQS_ENABLED = "sqs_enabled"
        private const val KEY_ADVERTISING_ID = "advertising_id"
        private const val KEY_PERSISTENT_DEVICE_ID = "persistent_device_id"
        private const val KEY_USER_CENTRICS_ENABLED = "user_centrics_enabled"
        private const val KEY_APPS_FLYER_ENABLED = "apps_flyer_enabled"
        private const val KEY_FIREBASE_ANALYTICS_ENABLED = "firebase_analytics_enabled"
        private const val KEY_FIREBASE_CRASHLYTICS_ENABLED = "firebase_crashlytics_enabled"
        private const val KEY_AIRSHIP_FIRST_TIME = "airship_first_time"
        private const val KEY_RESTRICTED_BATTERY_FIRST_TIME = "restricted_battery_first_time"

        /**
         * ArrayList rather than List, so Gson's result matches the mutable type that
         * favoriteStations exposes.
         */
        private val stringListType: Type = object : TypeToken<ArrayList<String>>() {}.type
        /**
         * Keeps the Schema element type for Gson, which a class literal would lose.
         */
        private val schemaListType: Type = object : TypeToken<List<Schema>>() {}.type
    }

    /**
     * The file name is fixed, so every instance reads and writes the same preferences.
     */
    private val prefs = SharedPrefsDataProvider(context, "de.regiocast.radio80s80s.profile", RegiocastApi.gson)

    /**
     * Read once at construction, so later changes in PrefManager are not seen by this instance.
     */
    private val fallbackAdvertisingId = PrefManager.getAdvertisingId(context)

    /**
     * Null when no profile is stored or when the stored JSON no longer parses as Profile.
     */
    var profile: Profile?
        get() = prefs.readValue(KEY_PROFILE, Profile::class.java)
        set(value) = prefs.writeValue(KEY_PROFILE, value)

    /**
     * A new empty list is returned for a missing key, but it is not written back.
     */
    var schema: List<Schema>
        get() = prefs.readValue<List<Schema>?>(KEY_SCHEMA, schemaListType) ?: ArrayList()
        set(value) = prefs.writeValue(KEY_SCHEMA, value)

    var favoriteStations: ArrayList<String>
        get() = prefs.readValue<ArrayList<String>?>(KEY_FAVORITE_STATIONS, stringListType) ?: ArrayList()
        set(value) = prefs.writeValue(KEY_FAVORITE_STATIONS, value)

    /**
     * Read-modify-write of the whole list: ArrayList.add appends without checking, so adding an id
     * twice stores it twice.
     */
    fun addFavoriteStation(value: String) {
        val values = favoriteStations
        values.add(value)
        // Assigning the property is what persists the change; mutating the returned list alone
        // saves nothing.
        favoriteStations = values
    }

    /**
     * ArrayList.remove drops only the first matching entry, and a missing value leaves the list
     * unchanged but still rewrites it.
     */
    fun removeFavoriteStation(value: String) {
        val values = favoriteStations
        values.remove(value)
        favoriteStations = values
    }

    /**
     * Write-only here, since no reader for this key exists in this class.
     */
    fun setTypeNotification(value: String?) {
        prefs.writeValue(KEY_TYPE_NOTIFICATION, value)
    }

    var verificationEmail: String?
        get() = prefs.readValue(KEY_VERIFICATION_EMAIL, String::class.java)
        set(value) = prefs.writeValue(KEY_VERIFICATION_EMAIL, value)

    /**
     * Removes only these three keys, so schema, region, consent and tracking flags stay stored.
     */
    fun clearAccount() {
        prefs.remove(KEY_PROFILE)
        prefs.remove(KEY_FAVORITE_STATIONS)
        prefs.remove(KEY_VERIFICATION_EMAIL)
    }

    /**
     * Boolean? is tri-state: null means unset or unparseable, which is distinct from a stored
     * false.
     */
    var dataPrivacy: Boolean?
        get() = prefs.readValue(KEY_DATA_PRIVACY, Boolean::class.java)
        set(value) = prefs.writeValue(KEY_DATA_PRIVACY, value)

    var locationFirstTime: Boolean?
        get() = prefs.readValue(KEY_FIRST_TIME, Boolean::class.java)
        set(value) = prefs.writeValue(KEY_FIRST_TIME, value)

    var airshipNotificationScreenFirstTime: Boolean?
        get() = prefs.readValue(KEY_AIRSHIP_NOTIFICATION_SCREEN_FIRST_TIME, Boolean::class.java)
        set(value) = prefs.writeValue(KEY_AIRSHIP_NOTIFICATION_SCREEN_FIRST_TIME, value)

    var restrictedBatteryFirstTime: Boolean?
        get() = prefs.readValue(KEY_RESTRICTED_BATTERY_FIRST_TIME, Boolean::class.java)
        set(value) = prefs.writeValue(KEY_RESTRICTED_BATTERY_FIRST_TIME, value)

    /**
     * Like setCountry, region is written here but never read back by this class.
     */
    fun setRegion(value: String) {
        prefs.writeValue(KEY_REGION, value)
    }

    var welcomeInfo: Boolean?
        get() = prefs.readValue(KEY_WELCOME_INFO, Boolean::class.java)
        set(value) = prefs.writeValue(KEY_WELCOME_INFO, value)

    /**
     * Kept as a String, so leading zeros in a code such as 0123 survive.
     */
    var zipCode: String?
        get() = prefs.readValue(KEY_ZIP_CODE, String::class.java)
        set(value) = prefs.writeValue(KEY_ZIP_CODE, value)

    fun setCountry(value: String) {
        prefs.writeValue(KEY_COUNTRY, value)
    }

    /**
     * Stored as whatever string the caller passes, with no format checked here.
     */
    var gdprConsent: String?
        get() = prefs.readValue(KEY_GDPR_CONSENT, String::class.java)
        set(value) = prefs.writeValue(KEY_GDPR_CONSENT, value)

    var personalContentEnabled: Boolean?
        get() = prefs.readValue(KEY_PERSONAL_CONTENT_ENABLED, Boolean::class.java)
        set(value) = prefs.writeValue(KEY_PERSONAL_CONTENT_ENABLED, value)

    /**
     * Stored as given, and this class does not validate it as a URL.
     */
    var awsEndpoint: String?
        get() = prefs.readValue(KEY_AWS_ENDPOINT, String::class.java)
        set(value) = prefs.writeValue(KEY_AWS_ENDPOINT, value)

    /**
     * Each tracking flag below follows the same pattern: JSON true or false under its own key, or
     * null when never set.
     */
    var emetriqEnabled: Boolean?
        get() = prefs.readValue(KEY_EMETRIQ_ENABLED, Boolean::class.java)
        set(value) = prefs.writeValue(KEY_EMETRIQ_ENABLED, value)

    var adjustEnabled: Boolean?
        get() = prefs.readValue(KEY_ADJUST_ENABLED, Boolean::class.java)
        set(value) = prefs.writeValue(KEY_ADJUST_ENABLED, value)

    var adswizzEnabled: Boolean?
        get() = prefs.readValue(KEY_ADSWIZZ_ENABLED, Boolean::class.java)
        set(value) = prefs.writeValue(KEY_ADSWIZZ_ENABLED, value)

    var onePlusXEnabled: Boolean?
        get() = prefs.readValue(KEY_ONE_PLUS_X_ENABLED, Boolean::class.java)
        set(value) = prefs.writeValue(KEY_ONE_PLUS_X_ENABLED, value)

    var wdwEnabled: Boolean?
        get() = prefs.readValue(KEY_WDW_ENABLED, Boolean::class.java)
        set(value) = prefs.writeValue(KEY_WDW_ENABLED, value)

    var sqsEnabled: Boolean?
        get() = prefs.readValue(KEY_SQS_ENABLED, Boolean::class.java)
        set(value) = prefs.writeValue(KEY_SQS_ENABLED, value)

    // Without a stored id, the PrefManager id (or a random UUID) is stored and returned
    var advertisingId: String
        get() {
            // The id is missing or blank here; a stored JSON null also lands here because it
            // parses to null.
            val value = prefs.readValue<String>(KEY_ADVERTISING_ID, String::class.java)
            if (value.isNullOrBlank()) {
                // Prefers the PrefManager id captured at construction and falls back to a fresh
                // random UUID when that is null or blank.
                val fallbackValue = fallbackAdvertisingId.takeIf { !it.isNullOrBlank() } ?: UUID.randomUUID().toString()
                // Writing through the setter persists the chosen id, so the next read returns it
                // instead of drawing another UUID.
                advertisingId = fallbackValue
                return fallbackValue
            }
            return value
        }
        set(value) = prefs.writeValue(KEY_ADVERTISING_ID, value)

    /**
     * Unlike advertisingId, no fallback is made, so this is null when never set.
     */
    var persistentDeviceId: String?
        get() = prefs.readValue(KEY_PERSISTENT_DEVICE_ID, String::class.java)
        set(value) = prefs.writeValue(KEY_PERSISTENT_DEVICE_ID, value)

    var userCentricsEnabled: Boolean?
        get() = prefs.readValue(KEY_USER_CENTRICS_ENABLED, Boolean::class.java)
        set(value) = prefs.writeValue(KEY_USER_CENTRICS_ENABLED, value)

    var appsFlyerEnabled: Boolean?
        get() = prefs.readValue(KEY_APPS_FLYER_ENABLED, Boolean::class.java)
        set(value) = prefs.writeValue(KEY_APPS_FLYER_ENABLED, value)

    var firebaseAnalyticsEnabled: Boolean?
        get() = prefs.readValue(KEY_FIREBASE_ANALYTICS_ENABLED, Boolean::class.java)
        set(value) = prefs.writeValue(KEY_FIREBASE_ANALYTICS_ENABLED, value)

    var firebaseCrashlyticsEnabled: Boolean?
        get() = prefs.readValue(KEY_FIREBASE_CRASHLYTICS_ENABLED, Boolean::class.java)
        set(value) = prefs.writeValue(KEY_FIREBASE_CRASHLYTICS_ENABLED, value)

    var airshipFirstTime: Boolean?
        get() = prefs.readValue(KEY_AIRSHIP_FIRST_TIME, Boolean::class.java)
        set(value) = prefs.writeValue(KEY_AIRSHIP_FIRST_TIME, value)
}
