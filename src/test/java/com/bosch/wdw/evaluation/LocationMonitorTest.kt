/*
 * Drives a LocationMonitor end to end under Robolectric. Parsed server messages are added, GPS
 * fixes are simulated on the shadow LocationManager, and each warning type the listener reports is
 * queued. The steps depend on their order: a foreign message with a fix ahead of it yields
 * WWDInFront, and a message whose driveId matches the added trip yields IAmWWD. Once the lifetime
 * of 2 on both messages has passed, a later fix yields NoWWD and no location listener is left
 * registered.
 */
package com.bosch.wdw.evaluation

import android.Manifest
import android.location.LocationManager
import com.bosch.wdw.WarningEvent.WarningType
import com.bosch.wdw.internal.trip.Trip
import com.bosch.wdw.parser.MessageParser
import com.bosch.wdw.parser.fix
import com.bosch.wdw.parser.wdwJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LocationMonitorTest {

    @Test
    fun serverMessagesAreEvaluatedAgainstGpsFixesUntilTheyExpire() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        // A blocking queue lets each assertion wait up to five seconds for the next warning
        // instead of reading one that has not arrived yet.
        val heard = LinkedBlockingQueue<WarningType>()
        val monitor = LocationMonitor(app)
        monitor.addListener { heard.add(it.currentWarningType) }

        monitor.addMessage(MessageParser().parse(wdwJson(lifetime = 2)))
        gps.simulateLocation(fix(500.0, 180f))
        assertEquals(WarningType.WWDInFront, heard.poll(5, TimeUnit.SECONDS))

        val tripId = UUID.randomUUID()
        monitor.addTrip(Trip(tripId, System.currentTimeMillis()))
        // The driveId is the id of the trip just added, which is what turns this message into
        // IAmWWD.
        monitor.addMessage(MessageParser().parse(wdwJson(driveId = tripId.toString(), lifetime = 2)))
        assertEquals(WarningType.IAmWWD, heard.poll(5, TimeUnit.SECONDS))

        // Sleeps past the lifetime of 2 carried by both messages, so the next fix finds them
        // expired.
        Thread.sleep(2100)
        // a fix past the 1000 ms update interval
        gps.simulateLocation(fix(500.0, 180f).apply { elapsedRealtimeNanos = 2_000_000_000 })
        assertEquals(WarningType.NoWWD, heard.poll(5, TimeUnit.SECONDS))
        monitor.evaluate()
        // With every message expired, evaluate() is expected to leave no GPS listener registered
        // on the shadow manager.
        assertTrue(gps.locationUpdateListeners.isEmpty())
    }
}
