/*
 * Persists values as JSON strings in a private SharedPreferences file named by the caller, using
 * the given Gson to encode and decode them.
 */
package com.obvetix.radiolikemee.storage

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.lang.reflect.Type

internal class SharedPrefsDataProvider(
    context: Context,
    name: String,
    private val gson: Gson
) : DataProvider {

    companion object {
        private val tag = SharedPrefsDataProvider::class.java.simpleName
    }

    private val preferences =
        context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Returns null both when the key is absent and when the stored JSON does not parse as the
     * requested type.
     */
    override fun <T> readValue(key: String, type: Type): T? {
        val json = preferences.getString(key, null) ?: return null
        return try {
            gson.fromJson<T?>(json, type)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * apply updates memory at once and writes to disk in the background without reporting
     * failures.
     */
    override fun <T> writeValue(key: String, value: T) {
        preferences
            .edit()
            .remove(key)
            .putString(key, gson.toJson(value))
            .apply()
    }

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }
}
