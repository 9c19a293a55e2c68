package com.obvetix.radiolikemee.wdw

/**
 * The trigger actions make the running WDW service broadcast a warning at once.
 */
object WdwHelper {

    const val ACTION_WRONG_WAY_DRIVER = "com.obvetix.radiolikemee.wdw.TRIGGER_WRONG_WAY_DRIVER"
    const val ACTION_WWD_IN_FRONT = "com.obvetix.radiolikemee.wdw.TRIGGER_WWD_IN_FRONT"

    fun isWrongWayDriverAction(action: String): Boolean {
        return action == ACTION_WRONG_WAY_DRIVER
    }

    /**
     * Whether this app offers WDW at all.
     */
    @JvmStatic
    fun isEnabled(): Boolean {
        return true
    }
}
