package com.bosch.wdw;

/**
 * The warning that listeners hear. The distance in meters to the warning point is 0 unless set.
 */
public class WarningEvent {

    public enum WarningType {
        NoWWD, WWDInFront, IAmWWD
    }

    private WarningType warningType;
    private float distance;

    public WarningEvent(WarningType warningType) {
        this.warningType = warningType;
    }

    public WarningType getCurrentWarningType() {
        return warningType;
    }

    public void setWarningType(WarningType warningType) {
        this.warningType = warningType;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
