/*
 * Checks that the Logger's level filters what reaches the Android log, read back through ShadowLog
 * under the tag with its "[WDW-SDK] " prefix.
 */
package com.bosch.wdw.logging

import android.util.Log
import com.bosch.wdw.LogLevel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggerTest {

    @Test
    fun levelDecidesWhatIsWritten() {
        val logger = Logger(Log.WARN)
        // Clears the shadow log before each warn and error pair, so the returned list holds only
        // the types of those two writes.
        fun written(level: LogLevel?): List<Int> {
            logger.setLevel(level)
            ShadowLog.clear()
            logger.warn("t", "w")
            logger.error("t", "e")
            return ShadowLog.getLogsForTag("[WDW-SDK] t").map { it.type }
        }
        assertEquals(listOf<Int>(), written(LogLevel.Silent))
        assertEquals(listOf(Log.ERROR), written(LogLevel.Error))
        assertEquals(listOf(Log.WARN, Log.ERROR), written(LogLevel.Warn))
        // Info also lets warnings through and is stored as Log.INFO; a null level is then expected
        // to still let both writes through.
        assertEquals(listOf(Log.WARN, Log.ERROR), written(LogLevel.Info))
        assertEquals(Log.INFO, logger.level)
        assertEquals(listOf(Log.WARN, Log.ERROR), written(null))
    }
}
