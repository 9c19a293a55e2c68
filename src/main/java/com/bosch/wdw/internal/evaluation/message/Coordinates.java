/*
 * Mutable holder for one message's GPS fix, filled field by field through its setters. Every field
 * is a primitive that keeps Java's default of 0 until its setter runs, so an unset latitude or
 * longitude reads as 0 degrees and cannot be told apart from a real zero.
 */
package com.bosch.wdw.internal.evaluation.message;

/**
 * The GPS fix of a message: degrees, meters and m/s.
 */
public class Coordinates {

    /**
     * Latitude, longitude and heading are doubles; altitude and the two accuracies are whole
     * meters as int.
     */
    private double latitude;
    private double longitude;
    private int altitude;
    private int horizontalAccuracy;
    private int verticalAccuracy;
    private double heading;
    private double speed;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }

    public void setHorizontalAccuracy(int horizontalAccuracy) {
        this.horizontalAccuracy = horizontalAccuracy;
    }

    public void setVerticalAccuracy(int verticalAccuracy) {
        this.verticalAccuracy = verticalAccuracy;
    }

    public double getHeading() {
        return heading;
    }

    public void setHeading(double heading) {
        this.heading = heading;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }
}
