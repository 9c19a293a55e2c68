package com.bosch.wdw.internal.trip;

import java.util.UUID;

/**
 * An own trip. Its id's string form is matched against a message's driveId; the timestamp is in
 * ms, and 0 keeps the trip from being pruned.
 */
public class Trip {

    private final UUID id;
    private final long timestamp;

    public Trip(UUID id, long timestamp) {
        this.id = id;
        this.timestamp = timestamp;
    }

    public UUID getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
