package com.obvetix.radiolikemee.notification

import com.google.gson.annotations.SerializedName

/**
 * The URL of the open-URL action ("^u") in an Airship actions JSON.
 */
data class ExternalLink(@SerializedName("^u") val url: String? = null)
