package dk.jalrolix.dispatch.location;

import dk.jalrolix.dispatch.version.AbstractResource;

/**
 * A distance between two location IDs. Distance, duration, quality and belief are kept separately
 * for each transport mode.
 */
public interface GeoDistance extends AbstractResource {

    /**
     * Get ID for position from which the distance is measured
     * 
     * @return ID for position from which the distance is measured
     */
    String getFrom();

    /**
     * Get ID for position to which the distance is measured
     * 
     * @return ID for position to which the distance is measured
     */
    String getTo();

    /**
     * Get the distance for the given transport
     * 
     * @param transport The transport type
     * @return The distance for the given transport type
     */
    double getDistance(TransportMode transport);

    /**
     * Get the duration for the given transport
     * 
     * @param transport The transport type
     * @return The duration for the given transport type
     */
    double getDuration(TransportMode transport);

    /**
     * Get quality of GeoDistance for the given transport type.
     * 
     * @param transport The transport type
     * @return The quality of the GeoDistance for the given transport type
     */
    GeoDistanceQuality getQuality(TransportMode transport);

    /**
     * Get the belief of GeoDistance for the given transport type, i.e. 1.0 is when the GeoDistance 
     * is based on a proper street map based calculation, 0.0 is when the GeoDistance is based 
     * on distance between two GeoLocations using a bee line approximation
     * 
     * @param transport The transport type
     * @return The belief of the GeoDistance
     */
    double getBelief(TransportMode transport);

    /**
     * Returns the full record for one mode. Any mode may be passed here, not only car.
     */
    Transport getTransport(TransportMode car);

}
