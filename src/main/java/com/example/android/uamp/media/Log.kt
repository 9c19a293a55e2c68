package com.example.android.uamp.media

import android.util.Log

/** Thin wrappers of [android.util.Log]; [caller] prefixes the message when given. */
fun logD(caller: String?, tag: String, message: String) {
    Log.d(tag, if (caller == null) message else "[$caller] $message")
}

fun logD(tag: String, message: String) = logD(null, tag, message)

inline fun logI(tag: String, message: () -> String) {
    Log.i(tag, message())
}

inline fun logDebug(tag: String, message: () -> String) {
    Log.d(tag, message())
}
