package com.obvetix.radiolikemee.airship

import com.urbanairship.Airship

object AirShipUtils {

    /**
     * Airship is ready once its channel is registered, which happens with the first push token.
     */
    @JvmStatic
    fun isAirshipReady(): Boolean = Airship.shared().channel.id != null

    /**
     * Airship features (such as the push topics) are offered only when Airship is ready.
     */
    @JvmStatic
    fun isAvailable(): Boolean = isAirshipReady()
}
