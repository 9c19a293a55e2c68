package com.obvetix.radiolikemee.commons

/**
 * How push notifications reach the app; stored by name.
 */
enum class TypeNotification {
    AIR_SHIP
}
