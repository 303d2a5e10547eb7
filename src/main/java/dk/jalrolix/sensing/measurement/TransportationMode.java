/*
 * Transport modes of a person, with lookup by constant name and a test for fast movement.
 */
package dk.jalrolix.sensing.measurement;

import com.google.common.base.Enums;

/**
 * Represents a transportation mode of persons.
 */
public enum TransportationMode {
    ON_FOOT,
    WALKING,
    UNKNOWN,
    RUNNING,
    ON_BICYCLE,
    IN_VEHICLE,
    STILL,
    TILTING;

    public static TransportationMode getMode(String encoding) {
        // Needs the exact, case-sensitive constant name; an unknown name gives null instead of an
        // exception.
        return Enums.getIfPresent(TransportationMode.class, encoding).orNull();
    }

    public static boolean isMoving(TransportationMode transportationmode) {
        // Only vehicle, bicycle and running count as moving; WALKING, ON_FOOT and the others do
        // not.
        return transportationmode == IN_VEHICLE
                || transportationmode == ON_BICYCLE
                || transportationmode == RUNNING;
    }

}
