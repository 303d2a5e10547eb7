/*
 * Builds GeoDistance values between two location ids and the property maps that store their
 * per-mode Transport data. Car distance, duration and quality go into the GeoDistanceImpl
 * constructor. Transports for other modes are JSON strings in the properties, keyed by mode,
 * encoded through GeoDistanceUtil. The create* methods cover unknown, bee-line, road and zero
 * distances. createReset and the encode methods only produce property maps, which the caller
 * applies to a distance.
 */
package dk.jalrolix.dispatch.location;

import dk.jalrolix.dispatch.location.impl.GeoDistanceImpl;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.track.position.WGS84Position;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class GeoDistanceFactory {
    /**
     * Joins the two ids with "@", so from "a" and to "b" give "a@b".
     */
    public static String getComposedId(String from, String to) {
        return from + "@" + to;
    }

    /**
     * Zero distance and zero duration with Unknown quality, so any real measurement of higher
     * quality ranks above it.
     */
    public static GeoDistance createUnknown(String from, String to) {
        return new GeoDistanceImpl(from, to, 0.0, 0.0, GeoDistanceQuality.Unknown, Version.getNullVersion());
    }

    public static GeoDistance createBeeLine(GeoLocation from, GeoLocation to) {    
        WGS84Position p1 = from.getPosition();
        WGS84Position p2 = to.getPosition();
        // If either location has no position, the distance is 0 rather than an exception. The car
        // duration is always derived from the distance by GeoDistanceImpl.distanceToCarDuration,
        // never measured.
        double dist = p1 != null && p2 != null ? p1.distance2D(p2) : 0;
        return new GeoDistanceImpl(from.getId(), to.getId(), dist, GeoDistanceImpl.distanceToCarDuration.apply(dist), GeoDistanceQuality.BeeLine, Version.getNullVersion());
    }

    public static GeoDistance createRoad(String from, String to, double dist, double duration, Version version) {
        return new GeoDistanceImpl(from, to, dist, duration, GeoDistanceQuality.RoadMap, version);
    }

    /**
     * A zero-length road distance whose properties also carry zero Bike and Walking transports of
     * RoadMap quality. This suits a pair of ids that share one place.
     */
    public static GeoDistance createNoDistance(String from, String to) {         
        Map<TransportMode, Transport> transports = new HashMap<TransportMode, Transport>();
        transports.put(TransportMode.Bike, new Transport(TransportMode.Bike, 0.0, 0.0, GeoDistanceQuality.RoadMap));
        transports.put(TransportMode.Walking, new Transport(TransportMode.Walking, 0.0, 0.0, GeoDistanceQuality.RoadMap));        
        return createWithNewTransports(createRoad(from, to, 0, 0, Version.getNullVersion()), transports); 
    }

    /**
     * Reads the encoded transports from the properties of d. If there are none it falls back to
     * the car transport, then marks every mode UPDATE_REQUESTED. Map.of rejects a null value, so
     * d.getTransport(Car) must not be null on that path.
     */
    public static Map<String, String> createReset(GeoDistance d) {
        Map<TransportMode, Transport> transportsToUpdate = GeoDistanceUtil.getTransports(d.getProperties());
        //Ensure that car is always encoded in GeoDistance
        if(transportsToUpdate.isEmpty()) { transportsToUpdate = Map.of(TransportMode.Car, d.getTransport(TransportMode.Car)); }
        Map<TransportMode,Transport> transportsUpdated = GeoDistanceUtil.setTransportStatusUpdateRequest(transportsToUpdate, transportsToUpdate.keySet());     
        Map<String, String> propertyUpdate = GeoDistanceFactory.encodeTransports(transportsUpdated); 
        return propertyUpdate;
    }

    /**
     * Keeps the endpoints and the car distance, duration and quality of model, but takes the given
     * properties and version.
     */
    public static GeoDistance createNewVersion(GeoDistance model, Map<String,String> properties, Version version) {
        return create(
                model.getFrom(),
                model.getTo(),
                model.getDistance(TransportMode.Car),
                model.getDuration(TransportMode.Car),                           
                model.getQuality(TransportMode.Car),
                properties,
                version
                );
    }

    public static GeoDistance create(String from, String to, double distance, double duration, GeoDistanceQuality quality, Map<String,String> properties, Version version) {
        return new GeoDistanceImpl(from,to,distance,duration,quality,properties,version);
    }

    /**
     * Same mapping as encodeTransports: mode name to JSON. A null encoding makes Collectors.toMap
     * throw.
     */
    public static Map<String,String> getTransportProperties(Map<TransportMode, Transport> transports) {
        return transports.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().name(), e -> GeoDistanceUtil.encode(e.getValue())));
    }

    public static Map<String,String> encodeTransports(Map<TransportMode, Transport> transports){ 
        return transports.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().name(), e -> GeoDistanceUtil.encode(e.getValue())));         
    } 

    public static GeoDistance createWithNewTransports(GeoDistance model, Map<TransportMode, Transport> transports) {
        Map<String,String> properties = model.getProperties();
        // Writes each transport into the map that model.getProperties() returns, and passes that
        // same map to the new distance. The model's car values and version are kept.
        transports.forEach((mode,transport) -> properties.put(mode.toString(),GeoDistanceUtil.encode(transport)));
        return create(
                model.getFrom(),
                model.getTo(),
                model.getDistance(TransportMode.Car),
                model.getDuration(TransportMode.Car),                           
                model.getQuality(TransportMode.Car),
                properties,
                model.getVersion()               
                );
    }

}
