/*
 * Gives the drawable resource that the app uses as the small icon of its notifications.
 */
package com.obvetix.radiolikemee.commons

import com.obvetix.radiolikemee.R

object IconProvider {

    @JvmStatic
    fun getNotificationIcon() = R.drawable.notification_icon
}
