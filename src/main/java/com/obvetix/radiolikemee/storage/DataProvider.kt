package com.obvetix.radiolikemee.storage

import java.lang.reflect.Type

/**
 * Key-value store whose values are kept as JSON.
 */
internal interface DataProvider {
    fun <T> readValue(key: String, type: Type): T?

    fun <T> writeValue(key: String, value: T)
}
