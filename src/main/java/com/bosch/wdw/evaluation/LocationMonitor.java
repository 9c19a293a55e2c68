/*
 * Drives warning evaluation from incoming messages and GPS fixes, keeping location updates on only
 * while there is something to evaluate. Messages, fixes and evaluate calls all go through handle,
 * which runs a two-state machine: Idle with no updates requested, Evaluating after startUpdates
 * has registered a listener on a dedicated HandlerThread. Fixes arrive on that thread through
 * onLocation and are handed to the WarningEvaluator, which owns the messages, trips and warning
 * listeners; trip and listener calls are passed straight to it. stop removes the listener, quits
 * the thread and returns to Idle, and a later message or evaluate call with leftover messages
 * starts updates again.
 */
package com.bosch.wdw.evaluation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.bosch.wdw.internal.trip.Trip;
import com.bosch.wdw.internal.evaluation.message.Message;
import com.bosch.wdw.logging.Logger;

import java.util.List;

public class LocationMonitor implements Monitor {

    /**
     * Idle means updates are not requested; Evaluating means startUpdates has run and each fix
     * feeds the evaluator.
     */
    enum State {
        Idle, Evaluating
    }

    private static final Logger log = Logger.getInstance();
    private static final String tag = LocationMonitor.class.getSimpleName();

    private final WarningEvaluator evaluator;
    private final LocationManager locationManager;
    private State state = State.Idle;
    /**
     * Null while Idle; created on demand in startUpdates and cleared in stopUpdates, so repeated
     * startUpdates calls reuse it rather than registering a second listener.
     */
    private LocationListener listener;
    private HandlerThread thread;

    public LocationMonitor(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        evaluator = new WarningEvaluator();
    }

    /**
     * Removes the listener before quitting the thread whose looper delivers its callbacks, and
     * nulls both so the next startUpdates builds fresh ones; members already null are skipped, so
     * a second call has no further effect.
     */
    private void stopUpdates() {
        if (listener != null) {
            locationManager.removeUpdates(listener);
            listener = null;
        }
        if (thread != null) {
            thread.quit();
            thread = null;
        }
    }

    @Override
    public void addMessage(Message message) {
        handle(message, null);
    }

    @Override
    public void removeListener(WarningListener listener) {
        evaluator.removeListener(listener);
    }

    @Override
    public synchronized void stop() {
        stopUpdates();
        this.state = State.Idle;
    }


    /**
     * Runs on the HandlerThread from the listener; it only has an effect while Evaluating with
     * messages still stored.
     */
    void onLocation(Location location) {
        handle(null, location);
    }

    /**
     * With neither argument, handle restarts updates when Idle and messages are left over, or
     * stops them when Evaluating and the evaluator holds no messages.
     */
    @Override
    public void evaluate() {
        handle(null, null);
    }

    @Override
    public void addTrip(Trip trip) {
        evaluator.addTrip(trip);
    }

    @Override
    public void addListener(WarningListener listener) {
        evaluator.addListener(listener);
    }

    /**
     * Every entry point ends here with a message, a location, or neither. When Idle, a message or
     * leftover messages start updates. When Evaluating, a message is processed, an empty evaluator
     * stops updates, and a location triggers re-evaluation. Messages come on the caller's thread
     * and fixes on the HandlerThread, so this and stop run under the monitor's lock.
     */
    private synchronized void handle(Message message, Location location) {
        if (state == State.Idle) {
            if (message != null) {
                if (log.getLevel() <= Log.INFO) {
                    log.debug(tag, "New incoming message. Starting location updates.");
                }
                // The message is stored before updates start, so the first fix already evaluates
                // it.
                evaluator.processMessage(message);
                startUpdates();
                state = State.Evaluating;
            } else if (evaluator.hasMessages()) {
                if (log.getLevel() <= Log.INFO) {
                    log.debug(tag, "Remaining messages from last starting");
                }
                startUpdates();
                state = State.Evaluating;
            }
        } else if (state == State.Evaluating) {
            if (message != null) {
                if (log.getLevel() <= Log.INFO) {
                    log.debug(tag, "New incoming message");
                }
                evaluator.processMessage(message);
                state = State.Evaluating;
            } else if (!evaluator.hasMessages()) {
                if (log.getLevel() <= Log.INFO) {
                    log.debug(tag, "All messages expired. Stopping location updates.");
                }
                stopUpdates();
                state = State.Idle;
            } else if (location != null) {
                if (log.getLevel() <= Log.INFO) {
                    log.debug(tag, "Evaluating available messages with location: " + location);
                }
                // updateLocation also purges expired messages; if that empties the evaluator, it
                // is only noticed on the following call.
                evaluator.updateLocation(location);
                state = State.Evaluating;
            }
        }
    }

    private void startUpdates() {
        if (log.getLevel() <= Log.INFO) {
            log.debug(tag, "Waiting for first location fix.");
        }

        if (thread == null) {
            // The uptime suffix gives each newly created thread a distinct name.
            thread = new HandlerThread("WDW-Evaluation" + SystemClock.uptimeMillis());
            thread.start();
        }

        if (listener == null) {
            listener = new LocationListener() {

                @Override
                public void onLocationChanged(final List<Location> locations) {

                    // A batch is ordered oldest first, so only its last and newest fix is
                    // evaluated.
                    Location location = locations.get(locations.size() - 1);
                    onLocation(location);

                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {
                }

                @Override
                public void onProviderEnabled(String s) {
                }

                @Override
                public void onProviderDisabled(String s) {
                }

                @Override
                public void onLocationChanged(final Location location) {
                    onLocation(location);
                }
            };

            try {
                // Asks for GPS fixes about every 1000 ms with no movement threshold, delivered on
                // the HandlerThread's looper rather than the caller's thread.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, -1.0F, listener, thread.getLooper());
            } catch (SecurityException e) {
                log.error(tag, "Failed to request location updates: " + e);
            }


        }
    }
}
