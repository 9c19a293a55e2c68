/*
 * Offers a feature switch that always returns false, alongside empty nested objects.
 */
package com.obvetix.radiolikemee.music.utils

object Config {

    @JvmStatic
    fun isEnabled() = false

    object ViewMode

    object SmartLink

    object ElementType

    object Target

    object InternalIdentifier

    object SectionName

}
