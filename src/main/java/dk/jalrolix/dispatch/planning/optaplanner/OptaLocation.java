/*
 * Describes a routing point with arrival and departure geolocations, a departure time and a day
 * count.
 */
package dk.jalrolix.dispatch.planning.optaplanner;

import dk.jalrolix.dispatch.location.GeoLocation;

public interface OptaLocation {

    GeoLocation getLocationArrival();

    GeoLocation getLocationDeparture();

    Integer getDepartureTime();

    long getDays();

    /**
     * A side counts only when it is non-null, geolocated and not marked as anywhere.
     */
    default boolean hasLocationArrival() {
        GeoLocation arrival = getLocationArrival();
        return arrival != null && arrival.isGeoLocated() && !arrival.isAnywhere();
    }

    default boolean hasLocationDeparture() {
        GeoLocation departure = getLocationDeparture();
        return departure != null && departure.isGeoLocated() && !departure.isAnywhere();
    }
}
