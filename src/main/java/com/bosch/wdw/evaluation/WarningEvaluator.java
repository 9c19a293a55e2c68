/*
 * Holds the stored warning messages, the own trips and the latest fix, and keeps one current
 * warning type, notifying listeners when it changes. processMessage does the work: it prunes old
 * trips, appends a new message, drops messages past their lifetime or with unparsable timestamps,
 * then classifies each remaining one with buildWarning and promotes it under the priority IAmWWD
 * over WWDInFront over NoWWD. updateLocation stores a fix and reruns that pass with no new
 * message. The message list, trip list and listener set each lock themselves, while activeMessage,
 * currentWarning and changed rely on processMessage calls being serialized, as LocationMonitor's
 * synchronized handle does.
 */
package com.bosch.wdw.evaluation;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.bosch.wdw.WarningEvent;
import com.bosch.wdw.internal.trip.Trip;
import com.bosch.wdw.internal.evaluation.message.Coordinates;
import com.bosch.wdw.internal.evaluation.message.Message;
import com.bosch.wdw.logging.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class WarningEvaluator {

    private static final Logger log = Logger.getInstance();
    private static final String tag = WarningEvaluator.class.getSimpleName();

    private final List<Trip> trips = new ArrayList<>();
    private final Set<WarningListener> listeners = new HashSet<>();
    private Location location = null;
    /**
     * The type last reported; once it is IAmWWD it changes only when its active message expires.
     */
    private WarningEvent.WarningType currentWarning = WarningEvent.WarningType.NoWWD;
    private final List<Message> messages = new ArrayList<>();
    /**
     * The message whose classification set currentWarning; null at start and after that message
     * expires.
     */
    private Message activeMessage;
    /**
     * Set whenever currentWarning moves during a pass and cleared after notifying, so one pass
     * emits at most one event.
     */
    private boolean changed;


    /**
     * SimpleDateFormat keeps mutable parse state, which is why parseTime is synchronized.
     */
    private static final SimpleDateFormat isoMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    static {
        // Both patterns read the literal Z as UTC only through this zone; otherwise the device's
        // default zone would shift every timestamp.
        isoMillisFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Classifies one message: IAmWWD when its driveId matches a stored trip, otherwise WWDInFront
     * when isWwdInFront agrees, otherwise NoWWD. Distance is attached only to IAmWWD and
     * WWDInFront results, and only when a fix exists; a NoWWD result is a fresh event without
     * distance.
     */
    private WarningEvent buildWarning(final Message serverMessage) {


        WarningEvent warningEvent = new WarningEvent(WarningEvent.WarningType.NoWWD);

        if (location != null) {
            double inRoadTargetLatitude = serverMessage.getPosition().getCoordinates().getLatitude();
            double inRoadTargetLongitude = serverMessage.getPosition().getCoordinates().getLongitude();
            double myLatitude = location.getLatitude();
            double myLongitude = location.getLongitude();

            float distanceBetween[] = new float[1];
            // Metres between the message position and the own fix, written into the one-element
            // array.
            Location.distanceBetween(inRoadTargetLatitude, inRoadTargetLongitude, myLatitude, myLongitude, distanceBetween);
            warningEvent.setDistance(distanceBetween[0]);
        }

        boolean itsMe = false;

        synchronized (trips) {
            // An own-trip match wins outright, so isWwdInFront is not consulted for it.
            if (!trips.isEmpty() && hasTrip(serverMessage.getData().getDriveId())) {
                warningEvent.setWarningType(WarningEvent.WarningType.IAmWWD);
                itsMe = true;
            }
        }

        if (!itsMe) {
            if (isWwdInFront(serverMessage)) {
                warningEvent.setWarningType(WarningEvent.WarningType.WWDInFront);
            }
        }

        if (warningEvent.getCurrentWarningType() == null ||
                warningEvent.getCurrentWarningType() != WarningEvent.WarningType.IAmWWD) {
            WarningEvent anotherEvent = new WarningEvent(WarningEvent.WarningType.NoWWD);


            if (warningEvent.getCurrentWarningType() == null ||
                    warningEvent.getCurrentWarningType() != WarningEvent.WarningType.WWDInFront) {
                return anotherEvent;
            }
        } else {
            return warningEvent;
        }

        return warningEvent;
    }


    public void processMessage(final Message serverMessage) {

        // Pruning on every pass means trip matching only sees trips younger than ten minutes or
        // with timestamp 0.
        removeObsoleteTrips(System.currentTimeMillis());

        if (serverMessage != null) {
            if (log.getLevel() <= Log.INFO) {
                log.debug(tag, "Servermessage: " + serverMessage);
            }
            synchronized (messages) {
                messages.add(serverMessage);
            }
        }

        synchronized (messages) {
            for (int i = 0; i < messages.size(); i++) {

                Date time = parseTime(messages.get(i).getData().getTimeGenerated());

                if (time != null) {
                    // Lifetime is in seconds: with lifetime 60 and a message generated 61 s ago,
                    // 61000 >= 60000, so it expires.
                    if (((System.currentTimeMillis() - time.getTime()) >=
                            (messages.get(i).getMeta().getLifetime() * 1000))) {
                        // Expiring the active message resets to NoWWD and flags a change, so
                        // listeners hear the warning end unless another message takes over in the
                        // next loop.
                        if (activeMessage != null && activeMessage.equals(messages.get(i))) {
                            activeMessage = null;
                            currentWarning = WarningEvent.WarningType.NoWWD;
                            changed = true;
                        }
                        messages.remove(messages.get(i));
                        // Stepping back after removal keeps the element that shifted into slot i
                        // from being skipped.
                        i--;
                        continue;
                    }
                } else {
                    // A message whose time cannot be read can never expire, so it is dropped at
                    // once.
                    messages.remove(i);
                    i--;
                    continue;
                }
            }
        }

        synchronized (messages) {
            // Messages are visited in insertion order; the first to win a promotion becomes
            // active, and later ones can only raise it further.
            for (Message servMessage : messages) {

                WarningEvent warningEvent = buildWarning(servMessage);

                // The active message may move in either direction, e.g. WWDInFront down to NoWWD
                // when isWwdInFront turns false, except away from IAmWWD.
                if (servMessage.equals(activeMessage)) {
                    if (!warningEvent.getCurrentWarningType().equals(currentWarning) && !currentWarning.equals(WarningEvent.WarningType.IAmWWD)) {
                        currentWarning = warningEvent.getCurrentWarningType();
                        activeMessage = servMessage;
                        changed = true;
                    }
                } else {
                    // Another message only replaces the active one if it raises priority: NoWWD to
                    // WWDInFront or IAmWWD, or WWDInFront to IAmWWD; an equal or lower type never
                    // does.
                    if (!warningEvent.getCurrentWarningType().equals(currentWarning) &&
                            (((currentWarning.equals(WarningEvent.WarningType.NoWWD) ||
                                    currentWarning.equals(WarningEvent.WarningType.WWDInFront)) &&
                                    warningEvent.getCurrentWarningType().equals(WarningEvent.WarningType.IAmWWD)) ||
                                    (currentWarning.equals(WarningEvent.WarningType.NoWWD)) &&
                                            warningEvent.getCurrentWarningType().equals(WarningEvent.WarningType.WWDInFront))) {
                        currentWarning = warningEvent.getCurrentWarningType();
                        activeMessage = servMessage;
                        changed = true;
                    }
                }
            }
        }
        if (changed) {
            // The event sent out carries only the type, not the distance buildWarning computed.
            WarningEvent warningEvent = new WarningEvent(currentWarning);

            // Listeners run on the thread calling processMessage, with the listeners lock held.
            synchronized (listeners) {
                for (WarningListener listener : listeners) {
                    listener.onWarning(warningEvent);
                }
            }
            changed = false;
        }
    }

    public void removeListener(final WarningListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Tries the millisecond pattern, then the seconds-only one; returns null when neither matches,
     * which makes processMessage drop the message. A failed first attempt is only a warning, since
     * the second may still succeed.
     */
    synchronized Date parseTime(String time) {
        Date result = null;

        try {
            result = isoMillisFormat.parse(time);
        } catch (ParseException e) {
            log.warn(tag, "Message contains invalid time: " + e.getMessage());
        }

        if (result == null) {
            try {
                result = isoFormat.parse(time);
            } catch (ParseException e) {
                log.error(tag, "Message contains invalid time: " + e.getMessage());
            }
        }

        return result;
    }


    /**
     * Two tests on the own fix. First, within the message radius and own bearing within
     * headingRelevance degrees of the reverse heading: other heading 10 gives target 190, own
     * bearing 200 differs by 10, passing when headingRelevance exceeds 10. Second, the own
     * position must lie ahead of the message point along the other heading.
     */
    private boolean isWwdInFront(Message serverMessage) {
        Coordinates coordinates = serverMessage.getPosition().getCoordinates();

        boolean isWwdInFront = false;

        final int m_fRel = serverMessage.getMeta().getHeadingRelevance();
        final int m_radius = serverMessage.getMeta().getRadius();

        final double otherHeading = coordinates.getHeading();
        final boolean inRadius = isWithinRadius(coordinates, m_radius);


        if (inRadius) {
            // opposite of the other vehicle's heading
            int target = (int) Math.abs(otherHeading + 180) % 360;

            final double indicatorHeading = location.getBearing();


            int mHeadingDf = (int) Math.abs(indicatorHeading - target) % 360;
            // Folds to the shorter arc, e.g. a difference of 350 becomes 10.
            int mHeadingDf1 = (mHeadingDf > 180) ? 360 - mHeadingDf : mHeadingDf;

            isWwdInFront = mHeadingDf1 < m_fRel;
        }

        if (isWwdInFront) {
            Location curLoc = location;
            double fLat1 = Math.toRadians(coordinates.getLatitude());
            double fLat2 = Math.toRadians(curLoc.getLatitude());
            double fLng1 = Math.toRadians(coordinates.getLongitude());
            double fLng2 = Math.toRadians(curLoc.getLongitude());

            // initial bearing from the warning point to the own position
            double fTheta = Math.atan2(Math.sin(fLng2 - fLng1) * Math.cos(fLat2), Math.cos(fLat1) * Math.sin(fLat2) - Math.sin(fLat1) * Math.cos(fLat2) * Math.cos(fLng2 - fLng1));
            double dirToWarningPoint = Math.toDegrees(fTheta);
            // atan2 gives -180..180 degrees; adding 360 and subtracting once maps into (0, 360],
            // e.g. -90 becomes 270.
            dirToWarningPoint += 360;
            if (dirToWarningPoint > 360)
                dirToWarningPoint -= 360;


            int mHeadingDf = (int) Math.abs(dirToWarningPoint - otherHeading) % 360;
            int mHeadingDf1 = (mHeadingDf > 180) ? 360 - mHeadingDf : mHeadingDf;


            // Under 90 degrees means the bearing to the own position lies in the half-plane ahead
            // of the message heading.
            isWwdInFront = mHeadingDf1 < 90;
        }

        return isWwdInFront;
    }

    /**
     * The fix is stored before the pass so buildWarning and isWwdInFront use it.
     */
    public void updateLocation(Location location) {
        this.location = location;
        processMessage(null);
    }

    /**
     * removeObsoleteTrips locks trips again inside this block, which the reentrant monitor allows.
     */
    public void addTrip(Trip trip) {
        synchronized (trips) {
            trips.add(trip);
            removeObsoleteTrips(System.currentTimeMillis());
        }
    }

    public void addListener(final WarningListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * False without a fix; the radius is compared in metres and inclusively, so a distance equal
     * to the radius counts.
     */
    private boolean isWithinRadius(final Coordinates coordinates, final int m_radius) {
        if (location != null) {
            double inRoadTargetLatitude = coordinates.getLatitude();
            double inRoadTargetLongitude = coordinates.getLongitude();
            double myLatitude = location.getLatitude();
            double myLongitude = location.getLongitude();

            float distanceBetween[] = new float[1];
            Location.distanceBetween(inRoadTargetLatitude, inRoadTargetLongitude, myLatitude, myLongitude, distanceBetween);
            if (distanceBetween[0] <= m_radius) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares each trip id's string form with the driveId; a null or empty driveId never matches.
     */
    private boolean hasTrip(final String serverTripId) {
        boolean hasTripId = false;
        if (serverTripId != null && !TextUtils.isEmpty(serverTripId)) {
            synchronized (trips) {
                for (Trip trip : trips) {
                    if (trip.getId().toString().equals(serverTripId)) {
                        hasTripId = true;
                        break;
                    }
                }
            }
        }
        return hasTripId;
    }

    private void removeObsoleteTrips(long currentTime) {
        // Ten minutes in milliseconds; trips with timestamp 0 are never removed.
        final int maxTime = 10 * 60 * 1000;
        synchronized (trips) {
            for (int i = 0; i < trips.size(); ++i) {
                if (trips.get(i).getTimestamp() != 0) {
                    if ((currentTime - trips.get(i).getTimestamp()) > maxTime) {
                        if (log.getLevel() <= Log.INFO) {
                            log.debug(tag, "TripId " + trips.get(i).toString() + " obsolete, removed.");
                        }
                        trips.remove(i);
                        --i;
                    }
                }
            }
        }
    }


    /**
     * Counts stored messages without purging expired ones, so a message past its lifetime still
     * counts until the next processMessage pass.
     */
    public boolean hasMessages() {
        synchronized (messages) {
            return !messages.isEmpty();
        }
    }
}
