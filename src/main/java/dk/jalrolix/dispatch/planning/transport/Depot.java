/*
 * Holds a vehicle's depot location and reads the from and to of its When as the start and end of
 * the vehicle's day.
 */
package dk.jalrolix.dispatch.planning.transport;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.time.When;

/**
 * Where a vehicle starts and ends, and the hours of its day route.
 */
public class Depot {

    private final GeoLocation location;
    private final When when;

    public Depot(GeoLocation location, When when) {
        this.location = location;
        this.when = when;
    }

    public GeoLocation getLocation() {
        return location;
    }

    public long getReadyTime() {
        return when.getFrom();
    }

    /**
     * finishedAfterDepotDueTime compares a vehicle's return to the depot against this value.
     */
    public long getDueTime() {
        return when.getTo();
    }
}
