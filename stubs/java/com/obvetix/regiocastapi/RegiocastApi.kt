// Stand-in for the app maker's com.obvetix.regiocastapi module, which can't be had: the Gson that the app uses
// everywhere and its JSON converter.
package com.obvetix.regiocastapi

import com.google.gson.Gson
import com.google.gson.JsonParseException

object RegiocastApi {
    @JvmField
    val gson: Gson = Gson()

    private val converter = Converter(gson)

    @JvmStatic
    fun getConverter(): Converter = converter

    class Converter(private val gson: Gson) {
        /** Null for a null or malformed text. */
        fun <T> fromJson(json: String?, cls: Class<T>): T? = try {
            json?.let { gson.fromJson(it, cls) }
        } catch (e: JsonParseException) {
            null
        }
    }
}
