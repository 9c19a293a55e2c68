/*
 * Mutable holder of a message's relevance parameters: four ints that read 0 until their setters
 * run.
 */
package com.bosch.wdw.internal.evaluation.message;

/**
 * Lifetime is in seconds, radius in meters, headings in degrees.
 */
public class Meta {

    private int headingDirection;
    private int headingRelevance;
    /**
     * An int of seconds, so a fractional lifetime can't be held.
     */
    private int lifetime;
    /**
     * Whole meters; 0 when the message set none.
     */
    private int radius;

    public void setHeadingDirection(int headingDirection) {
        this.headingDirection = headingDirection;
    }

    public int getHeadingRelevance() {
        return headingRelevance;
    }

    public void setHeadingRelevance(int headingRelevance) {
        this.headingRelevance = headingRelevance;
    }

    public int getLifetime() {
        return lifetime;
    }

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
}
