/*
 * Wraps one Coordinates object, which is fixed at construction, though the Coordinates itself
 * stays mutable.
 */
package com.bosch.wdw.internal.evaluation.message;

public class Position {

    private final Coordinates coordinates;

    public Position(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }
}
