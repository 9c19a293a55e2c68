/*
 * Holds the fixtures shared by the evaluator and monitor tests, a UTC date formatter, a WDW server
 * message template and a GPS fix builder, and checks which message keys MessageParser needs.
 */
package com.bosch.wdw.parser

import android.location.Location
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * UTC and Locale.US keep formatted timestamps independent of the machine's zone and locale,
 * matching the literal 'Z' in the patterns.
 */
fun isoFormat(pattern: String) =
    SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

/** A WDW server message at 48.0/9.0; the other vehicle heads north unless heading is given. */
fun wdwJson(
    driveId: String = "other", lifetime: Int = 300, relevance: Int = 45, radius: Int = 1000, heading: Int = 0,
    time: String = isoFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(Date())
) = """{"meta":{"headingRelevance":$relevance,"lifetime":$lifetime,"radius":$radius},
    "data":{"driveId":"$driveId","uniqueId":"u1","event":"wwd","timeGenerated":"$time"},
    "location":{"gps":{"latitude":48.0,"longitude":9.0,"heading":$heading}}}"""

/** A GPS fix the given meters north (negative: south) of the message's position. */
fun fix(north: Double, bearing: Float) = Location("gps").apply {
    // Dividing by 111_195 turns the meters into degrees of latitude, so fix(500.0, …) lies about
    // 0.0045 degrees north of 48.0.
    latitude = 48.0 + north / 111_195
    longitude = 9.0
    this.bearing = bearing
    time = System.currentTimeMillis()
}

@RunWith(RobolectricTestRunner::class)
class MessageParserTest {

    @Test
    fun optionalKeysMayBeMissingButRequiredOnesThrow() {
        val parser = MessageParser()
        // no "tags"; "bearing" wins over "heading"
        val message = parser.parse(wdwJson().replace("\"heading\"", "\"bearing\":90,\"heading\""))
        assertEquals(90.0, message.position.coordinates.heading, 0.0)

        // Renaming each required key to "x" must make parse throw JSONException; the key doubles
        // as the assertion message, so a failure names the key that slipped through.
        for (key in listOf("meta", "lifetime", "radius", "data", "driveId", "timeGenerated", "gps", "latitude", "heading")) {
            assertThrows(key, JSONException::class.java) { parser.parse(wdwJson().replace("\"$key\"", "\"x\"")) }
        }
        // Malformed JSON also surfaces as JSONException.
        assertThrows(JSONException::class.java) { parser.parse("{") }
    }
}
