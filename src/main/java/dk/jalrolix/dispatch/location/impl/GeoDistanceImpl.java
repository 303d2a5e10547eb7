/*
 * Stored distance between two location ids, holding one Transport per mode. The car transport is
 * fixed at construction, either decoded from the resource properties or built from the given
 * figures. Other modes are filled in lazily on first access: they are decoded from a property
 * named after the mode or, failing that, estimated from the car distance, and then cached in the
 * transports map.
 */
package dk.jalrolix.dispatch.location.impl;

import dk.jalrolix.dispatch.location.GeoDistance;
import dk.jalrolix.dispatch.location.GeoDistanceFactory;
import dk.jalrolix.dispatch.location.GeoDistanceQuality;
import dk.jalrolix.dispatch.location.GeoDistanceUtil;
import dk.jalrolix.dispatch.location.Transport;
import dk.jalrolix.dispatch.location.TransportMode;
import dk.jalrolix.dispatch.location.TransportStatus;
import dk.jalrolix.dispatch.version.AbstractAbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;

public class GeoDistanceImpl extends AbstractAbstractResource implements GeoDistance {

    /**
     * These convert a distance in metres to seconds, at 1.5, 6 and 15 minutes per kilometre. For
     * example, 10000 m gives 900 s by car, 3600 s by bike and 9000 s on foot.
     */
    public static Function<Double, Double> distanceToCarDuration = distance -> ((distance / 1000d) * 1.5) * 60;
    protected static Function<Double, Double> distanceToBikeDuration = distance -> ((distance / 1000d) * 6) * 60;
    protected static Function<Double, Double> distanceToWalkDuration = distance -> ((distance / 1000d) * 15) * 60;

    private String from;
    private String to;
    private Transport car;
    /**
     * Filled in lazily by getTransport; the car entry is present from construction onward.
     */
    private Map<TransportMode, Transport> transports = new TreeMap<>();

    public GeoDistanceImpl(String from, String to, double distance, double duration, GeoDistanceQuality quality, Version version) {
        this(from, to, distance, duration, quality, new TreeMap<>(), version);
    }

    public GeoDistanceImpl(String from, String to, double distance, double duration, GeoDistanceQuality quality, Map<String, String> properties, Version version) {
        super(GeoDistanceFactory.getComposedId(from, to), properties, version);
        this.from = from;
        this.to = to;
        // A decodable "Car" property takes priority over the distance, duration and quality
        // arguments. The fallback car transport has status UPDATED and uses the version's modified
        // time as its timestamp.
        car = Optional.ofNullable(properties.get(TransportMode.Car.name())).map(GeoDistanceUtil::decode).filter(Objects::nonNull).orElse(new Transport(TransportMode.Car, distance, duration, quality, TransportStatus.UPDATED, version.getModified().getTime()));
        transports.put(car.getMode(), car);
        this.version = version;
    }

    @Override
    public synchronized Transport getTransport(TransportMode mode) {
        Transport transport;
        // None and Stationary always give zero distance and duration with Unknown quality, and are
        // never cached.
        if (mode == TransportMode.None || mode == TransportMode.Stationary) {
            transport = new Transport(mode, 0d, 0d, GeoDistanceQuality.Unknown);
        } else {
            transport = transports.computeIfAbsent(mode, m -> Optional.ofNullable(properties.get(m.name())).map(GeoDistanceUtil::decode).orElse(getApproximated(mode)));
        }
        return transport;
    }

    /**
     * Reuses the car distance and derives a duration from it. For example, a car distance of 2000
     * m gives a bike duration of 720 s. An Approximated or RoadMap car quality is reported as
     * Approximated, and any other car quality is passed through unchanged.
     */
    private Transport getApproximated(TransportMode mode) {
        GeoDistanceQuality quality = car.getQuality();
        if (quality == GeoDistanceQuality.Approximated || quality == GeoDistanceQuality.RoadMap) {
            quality = GeoDistanceQuality.Approximated;
        }
        switch (mode) {
            case Bike:
                return new Transport(mode, car.getDistance(), distanceToBikeDuration.apply(car.getDistance()), quality, TransportStatus.UPDATED, car.getTimestamp());
            case Walking:
                return new Transport(mode, car.getDistance(), distanceToWalkDuration.apply(car.getDistance()), quality, TransportStatus.UPDATED, car.getTimestamp());
            // Any other mode gets zeros with Unknown quality.
            default:
                return new Transport(mode, 0d, 0d, GeoDistanceQuality.Unknown);
        }
    }

    @Override
    public String getFrom() {
        return from;
    }

    @Override
    public String getTo() {
        return to;
    }

    @Override
    public double getBelief(TransportMode mode) {
        return 1d;
    }

    @Override
    public double getDistance(TransportMode mode) {
        Transport transport = getTransport(mode);
        return transport.getDistance();
    }

    @Override
    public double getDuration(TransportMode mode) {
        Transport transport = getTransport(mode);
        return transport.getDuration();
    }

    @Override
    public GeoDistanceQuality getQuality(TransportMode mode) {
        Transport transport = getTransport(mode);
        return transport.getQuality();
    }

    @Override
    public String toString() {
        Transport transport = getTransport(TransportMode.Car);
        return String.format("%s %fm %fs (%s)", getId(), transport.getDistance(), transport.getDuration(), transport.getQuality());
    }
}
