package com.obvetix.radiolikemee.util

object BuildUtils {

    /**
     * The Maven build is a debug build, so the non-release branches run.
     */
    @JvmStatic
    fun isRelease(): Boolean = false
}
