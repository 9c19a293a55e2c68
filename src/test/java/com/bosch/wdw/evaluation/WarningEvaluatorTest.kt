/*
 * Exercises WarningEvaluator directly by feeding it parsed messages, trips and fixes and recording
 * the warning types its listener reports. heardFor builds a fresh evaluator for each case and
 * returns the last warning heard, so null means the message produced no warning at all. The tests
 * pin down how distance, radius and heading relevance decide WWDInFront, how a matching trip under
 * ten minutes old yields IAmWWD, and how timeGenerated plus lifetime decides whether a message is
 * kept.
 */
package com.bosch.wdw.evaluation

import android.location.Location
import com.bosch.wdw.WarningEvent.WarningType
import com.bosch.wdw.WarningEvent.WarningType.IAmWWD
import com.bosch.wdw.WarningEvent.WarningType.NoWWD
import com.bosch.wdw.WarningEvent.WarningType.WWDInFront
import com.bosch.wdw.internal.trip.Trip
import com.bosch.wdw.parser.MessageParser
import com.bosch.wdw.parser.fix
import com.bosch.wdw.parser.isoFormat
import com.bosch.wdw.parser.wdwJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class WarningEvaluatorTest {

    private val tripId = UUID.randomUUID()

    /** The last warning heard for one message, or null when none was heard. */
    private fun heardFor(json: String, location: Location?, tripTime: Long? = null): WarningType? {
        val evaluator = WarningEvaluator()
        var heard: WarningType? = null
        evaluator.addListener { heard = it.currentWarningType }
        // Trip and location are registered before the message, so processMessage already has them
        // when it evaluates.
        tripTime?.let { evaluator.addTrip(Trip(tripId, it)) }
        location?.let { evaluator.updateLocation(it) }
        evaluator.processMessage(MessageParser().parse(json))
        return heard
    }

    @Test
    fun warningFollowsThePositionButIAmWwdHolds() {
        val evaluator = WarningEvaluator()
        val heard = ArrayList<WarningType>()
        evaluator.addListener { heard.add(it.currentWarningType) }
        evaluator.processMessage(MessageParser().parse(wdwJson()))
        evaluator.updateLocation(fix(500.0, 180f)) // ahead of it, facing it
        evaluator.updateLocation(fix(-500.0, 180f)) // behind it
        // The trip is added only after NoWWD, and once the matching message has yielded IAmWWD,
        // the following fix ahead of the position adds no WWDInFront to the list.
        evaluator.addTrip(Trip(tripId, System.currentTimeMillis()))
        evaluator.processMessage(MessageParser().parse(wdwJson(driveId = tripId.toString())))
        evaluator.updateLocation(fix(500.0, 180f))
        assertEquals(listOf(WWDInFront, NoWWD, IAmWWD), heard)
    }

    @Test
    fun wwdInFrontNeedsHeadingAndRadius() {
        // With no location there is nothing to compare against, so no warning is expected.
        assertNull(heardFor(wdwJson(), null))
        // The other vehicle heads 0, so its reverse heading is 180 and a fix facing 230 is 50
        // degrees off: outside a relevance of 45, inside one of 60.
        assertNull(heardFor(wdwJson(relevance = 45), fix(500.0, 230f)))
        assertEquals(WWDInFront, heardFor(wdwJson(relevance = 60), fix(500.0, 230f)))
        // A relevance of 0 is expected to give nothing even for a fix facing exactly the reverse
        // heading.
        assertNull(heardFor(wdwJson(relevance = 0), fix(500.0, 180f)))
        // 350 against the reverse heading 10 is 20 degrees off
        assertEquals(WWDInFront, heardFor(wdwJson(heading = 190), fix(-500.0, 350f)))

        // A radius of 0 still warns for a fix lying right on the message's position.
        assertEquals(WWDInFront, heardFor(wdwJson(radius = 0), fix(0.0, 180f)))
        // The radius is set against the real distance to a fix 500 m north: truncated to whole
        // meters it falls just short, one meter more covers it.
        val distance = FloatArray(1)
        Location.distanceBetween(48.0, 9.0, fix(500.0, 0f).latitude, 9.0, distance)
        assertNull(heardFor(wdwJson(radius = distance[0].toInt()), fix(500.0, 180f)))
        assertEquals(WWDInFront, heardFor(wdwJson(radius = distance[0].toInt() + 1), fix(500.0, 180f)))
    }

    @Test
    fun ownTripsCountUntilTenMinutesOld() {
        val now = System.currentTimeMillis()
        assertEquals(IAmWWD, heardFor(wdwJson(driveId = tripId.toString()), null, now))
        // A trip time of 0 is still expected to count, while a trip started 601 000 ms ago, just
        // over ten minutes, is not.
        assertEquals(IAmWWD, heardFor(wdwJson(driveId = tripId.toString()), null, 0))
        assertNull(heardFor(wdwJson(driveId = tripId.toString()), null, now - 601_000))
        // A fresh trip alone gives nothing when the message carries the default driveId "other".
        assertNull(heardFor(wdwJson(), null, now))
    }

    @Test
    fun messagesAreHeldUntilTheirLifetimeEnds() {
        // Reports whether a fresh evaluator still holds a message generated at the given time
        // string.
        fun held(time: String) = WarningEvaluator().run {
            processMessage(MessageParser().parse(wdwJson(time = time)))
            hasMessages()
        }
        val plain = isoFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        // Both the millisecond and the plain ISO form are read; with the default lifetime of 300,
        // a message 290 s old is kept, one 300 s old is not, and an unparseable time is not kept.
        assertTrue(held(isoFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(Date())))
        assertTrue(held(plain.format(Date(System.currentTimeMillis() - 290_000))))
        assertFalse(held(plain.format(Date(System.currentTimeMillis() - 300_000))))
        assertFalse(held("yesterday"))
    }
}
