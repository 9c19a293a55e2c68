/*
 * Plain mutable holder of a message's event fields, each set on its own through a setter; unset
 * fields stay null.
 */
package com.bosch.wdw.internal.evaluation.message;

import java.util.List;

/**
 * timeGenerated is an ISO 8601 UTC time, with or without milliseconds.
 */
public class EventData {

    /**
     * Per Trip's contract, this is compared with the string form of a Trip's UUID.
     */
    private String driveId;
    private String uniqueId;
    private String event;
    /**
     * Kept as the raw string, so both ISO forms pass through unchanged.
     */
    private String timeGenerated;
    /**
     * The list reference is stored as given; setTags does not copy it.
     */
    private List<String> tags;

    public String getDriveId() {
        return driveId;
    }

    public void setDriveId(String driveId) {
        this.driveId = driveId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getTimeGenerated() {
        return timeGenerated;
    }

    public void setTimeGenerated(String timeGenerated) {
        this.timeGenerated = timeGenerated;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
