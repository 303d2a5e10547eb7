/*
 * Resource service for GeoDistance that also answers a distance request for two ids and one mode.
 */
package dk.jalrolix.dispatch.location;

import dk.jalrolix.dispatch.resource.ResourceService;

public interface GeoDistanceService extends ResourceService<GeoDistance> {
    GeoDistance requestDistance(String id1, String id2, TransportMode type);
}
