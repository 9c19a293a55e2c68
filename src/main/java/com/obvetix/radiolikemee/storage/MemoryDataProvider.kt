/*
 * Keeps values as JSON strings in an in-memory Bundle looked up by name, so providers built with
 * the same name share one Bundle for the life of the process. Writes encode with the supplied
 * Gson, and reads decode back to the requested type.
 */
package com.obvetix.radiolikemee.storage

import android.os.Bundle
import com.google.gson.Gson
import java.lang.reflect.Type

internal class MemoryDataProvider(name: String, private val gson: Gson) : DataProvider {

    private val bundle = getOrCreateBundle(name)

    companion object {
        private val tag = MemoryDataProvider::class.java.simpleName

        private val cache by lazy { HashMap<String, Bundle>() }

        private fun getOrCreateBundle(name: String): Bundle {
            var bundle: Bundle? = cache[name]
            if (bundle == null) {
                bundle = Bundle()
                cache[name] = bundle
            }
            return bundle
        }

        @JvmStatic
        fun clearAll() {
            cache.values.forEach { it.clear() }
        }
    }

    override fun <T> readValue(key: String, type: Type): T? {
        // Absent keys and strings that Gson cannot parse both come back as null.
        val json = bundle.getString(key, null) ?: return null
        return try {
            gson.fromJson<T?>(json, type)
        } catch (e: Exception) {
            null
        }
    }

    override fun <T> writeValue(key: String, value: T) {
        bundle.remove(key)
        bundle.putString(key, gson.toJson(value))
    }
}
