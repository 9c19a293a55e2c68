/*
 * Builds Airship channel tags from a fixed prefix and a station id or a title, so that favourites
 * become segments on the channel. Each add and remove acts directly on the shared Airship channel.
 */
package com.obvetix.radiolikemee.airship.segmentation

import com.urbanairship.Airship

/**
 * Keeps the Airship channel tags that segment users by their favourite stations and titles.
 */
object AirShipTagHelper {
    /**
     * A station id "42" becomes the tag "favourite_station_42". Removal has to build exactly the
     * same string, so add and remove use the same prefixes.
     */
    private const val FAVOURITE_STATION_PREFIX = "favourite_station_"
    private const val FAVOURITE_TITLE_PREFIX = "favourite_title_"

    fun addFavouriteStationTag(stationId: String) {
        Airship.shared().channel.tags.add(FAVOURITE_STATION_PREFIX + stationId)
    }

    fun addFavouriteTitleTag(title: String) {
        Airship.shared().channel.tags.add(FAVOURITE_TITLE_PREFIX + title)
    }

    fun removeFavouriteStationTag(stationId: String) {
        Airship.shared().channel.tags.remove(FAVOURITE_STATION_PREFIX + stationId)
    }

    fun removeFavouriteTitleTag(title: String) {
        Airship.shared().channel.tags.remove(FAVOURITE_TITLE_PREFIX + title)
    }
}
