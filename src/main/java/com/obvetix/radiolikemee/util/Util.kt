package com.obvetix.radiolikemee.util

import androidx.fragment.app.FragmentActivity
import java.util.function.Consumer

object Util {

    /**
     * Runs [consumer] only when there is an activity, e.g. while the fragment is attached.
     */
    @JvmStatic
    fun withActivity(activity: FragmentActivity?, consumer: Consumer<FragmentActivity>) {
        activity?.let { consumer.accept(it) }
    }
}
