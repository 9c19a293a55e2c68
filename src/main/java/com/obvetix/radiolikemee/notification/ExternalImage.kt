package com.obvetix.radiolikemee.notification

import com.google.gson.annotations.SerializedName

/**
 * The image of an Airship big-picture style JSON.
 */
data class ExternalImage(@SerializedName("big_picture") val url: String? = null)
