package dk.jalrolix.dispatch.planning.transport;

import dk.jalrolix.dispatch.location.GeoLocation;

/**
 * A place in a vehicle's list of visits: either the vehicle itself or a visit that others can follow.
 */
public interface TransportStandstill {

    String getId();

    GeoLocation getLocation();

    TransportVehicle getVehicle();

    Integer getVisitIndex();

    TransportVisit getNextVisit();

    void setNextVisit(TransportVisit nextVisit);

}
