package com.obvetix.radiolikemee.ui.fragments.sleep

/**
 * A sleep channel row: favouriteId is the station id that the favourites list holds.
 */
data class SleepData(
    val id: String,
    val title: String?,
    val favouriteId: String?,
    val imageUrl: String?
)
