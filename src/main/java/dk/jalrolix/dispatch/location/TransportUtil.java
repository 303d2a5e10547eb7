/*
 * Turns distances between locations into transport times and distances under one transport mode,
 * which defaults to Car. Distances are requested from the distance service. When the
 * extended-transport feature is enabled, a leg shorter than the configured walking limit is
 * treated as Walking, and the per-mode overhead seconds and time scale adjust the time before it
 * is rounded up to whole minutes. Static helpers read parking durations from resource properties,
 * checking the service agreement before the customer.
 */
package dk.jalrolix.dispatch.location;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TransportUtil {

	public static final String PROPERTY_PARKING = "parking";
	public static final String FEATURE_ID_EXTENDED_TRANSPORT = "extendedTransport";
	protected static final String PROPERTY_ID_TRANSPORT_OVERHEAD_SECONDS = "overheadSeconds";
	protected static final String PROPERTY_ID_TRANSPORT_TIME_SCALE = "timeScale";
	protected static final String PROPERTY_ID_TRANSPORT_WALK_LIMIT = "walkDistanceMeterLimit";
	protected static final String PROPERTY_ID_SUPPORTED_TRANSPORT_MODES = "transportModes";

	public static boolean isTransportFeatureEnabled(PropertyService propertyService) {
		FeatureConfigurationMonitor featureMonitor = propertyService.getFeatureMonitor(FEATURE_ID_EXTENDED_TRANSPORT);
		return featureMonitor.isEnabled();
	}

	public static Duration getParkingProperty(AbstractResource r) {
		// Only an all-digit value is accepted, read as seconds: "300" gives five minutes, while
		// "5m", "-1" or a missing property give null. A digit string beyond int range makes
		// parseInt throw.
		return Optional.ofNullable(r.getProperty(PROPERTY_PARKING))
				.map(Object::toString)
				.filter(s -> s.matches("\\d+"))
				.map(Integer::parseInt)
				.map(Duration::ofSeconds)
				.orElse(null);
	}

	protected final GeoDistanceService distanceService;
	protected final PropertyService propertyService;
	protected final FeatureConfigurationMonitor featureMonitor;
	protected TransportMode transportMode = TransportMode.Car;

	public TransportUtil(final GeoDistanceService distanceService, final PropertyService propertyService) {
		this.distanceService = distanceService;
		this.propertyService = propertyService;
		this.featureMonitor = propertyService.getFeatureMonitor(FEATURE_ID_EXTENDED_TRANSPORT);
	}

	/**
	 * Returns a new helper that shares the services but has its own mode, and leaves this one
	 * unchanged.
	 */
	public TransportUtil getInstance(final TransportMode transportMode) {
		TransportUtil u = new TransportUtil(this.distanceService, this.propertyService);
		u.setTransportMode(transportMode);
		return u;
	}

	protected void setTransportMode(TransportMode transportMode) {
		this.transportMode = transportMode;
	}

	public TransportMode getTransportationMode() {
		return transportMode;
	}

	public Set<TransportMode> getSupportedTransportationModes() {
		String modes = featureMonitor.getString(PROPERTY_ID_SUPPORTED_TRANSPORT_MODES, null);
		if (modes != null) {
			// Names must match a constant exactly, so "Car, Bike" yields only Car, because " Bike"
			// decodes to null and is dropped.
			return Stream.of(modes.split(",")).map(m -> TransportMode.decode(m, null)).filter(Objects::nonNull).collect(Collectors.toSet());
		} else {
			return Set.of(TransportMode.Car, TransportMode.Bike, TransportMode.Walking);
		}
	}

	/**
	 * Returns null if either side or its location is missing.
	 */
	protected GeoDistance getTransport(final GeoLocated f, final GeoLocated t) {
		if (f != null && t != null) {
			GeoLocation from = f.getGeoLocation();
			GeoLocation to = t.getGeoLocation();
			if (from != null && to != null) {
				return getTransport(from, to);
			} else {
				// Both location providers should have a GeoLocation!
				return null;
			}
		}
		return null;
	}

	public int getTransportTime(final GeoLocated from, final GeoLocated to) {
		GeoDistance d = getTransport(from, to);
		return getDurationWithOverheadAndScale(d);
	}

	public int getTransportTime(final GeoLocation from, final GeoLocation to) {
		GeoDistance d = getTransport(from, to);
		return getDurationWithOverheadAndScale(d);
	}

	public double getTransportDistance(final GeoLocation from, final GeoLocation to) {
		GeoDistance d = getTransport(from, to);
		if (d == null) {
			return 0d;
		}
		return d.getDistance(this.transportMode);
	}

	/**
	 * Both arguments must be non-null. A side that is not geolocated gets a distance from
	 * createUnknown instead of a service request.
	 */
	protected GeoDistance getTransport(final GeoLocation from, final GeoLocation to) {
		if (from.isGeoLocated() && to.isGeoLocated()) {
			GeoDistance dist = distanceService.requestDistance(from.getId(), to.getId(), this.transportMode);
			return dist;
		} else {
			return GeoDistanceFactory.createUnknown(from.getId(), to.getId());
		}
	}

	public int getDurationWithOverheadAndScale(final GeoDistance d) {
		if (d == null) {
			return 0;
		}
		TransportMode myTransportMode = this.transportMode;
		int overhead = 0;
		double scale = 1d;
		// Overhead and scale apply only to a leg between different ids, with the feature on and a
		// known quality for the current mode. The keys use the configured mode even when the
		// duration is taken from Walking.
		if (!Objects.equals(d.getFrom(), d.getTo()) && featureMonitor.isEnabled() && d.getQuality(this.transportMode) != GeoDistanceQuality.Unknown) {
			myTransportMode = calcTransportationMode(d);
			overhead = featureMonitor.getInteger(PROPERTY_ID_TRANSPORT_OVERHEAD_SECONDS + "." + this.transportMode.name(), 0);
			scale = featureMonitor.getDouble(PROPERTY_ID_TRANSPORT_TIME_SCALE + "." + this.transportMode.name(), 1.0d);
		}
		// For example, 600 s with overhead 60 and scale 1.5 gives 1.5 × 660 = 990 s, which rounds
		// up to 17 minutes.
		return getDurationInMinutes(scale * (d.getDuration(myTransportMode) + overhead));
	}

	protected TransportMode getTransportMode(final GeoDistance d) {
		if (d != null && featureMonitor.isEnabled()
				&& d.getQuality(this.transportMode) != GeoDistanceQuality.Unknown) {
			// A leg from a location to itself means no transport.
			if (Objects.equals(d.getFrom(), d.getTo())) {
				return TransportMode.None;
			}
			return calcTransportationMode(d);
		}
		return this.transportMode;
	}

	private TransportMode calcTransportationMode(final GeoDistance d) {
		// With the default limit of 0, only a negative walking distance would switch to Walking.
		// When the walking figure needs refreshing, a new walking distance is requested, but its
		// result is not used in this call.
		int walkLimit = featureMonitor.getInteger(PROPERTY_ID_TRANSPORT_WALK_LIMIT, 0);
		if (d.getDistance(TransportMode.Walking) < walkLimit) {
			if (GeoDistanceUtil.shouldUpdate(d.getTransport(TransportMode.Walking))) {
				distanceService.requestDistance(d.getFrom(), d.getTo(), TransportMode.Walking);
			}
			return TransportMode.Walking;
		}
		return this.transportMode;
	}

	private int getDurationInMinutes(final double duration) {
		// Rounds up, so 61 s gives 2 minutes and 0 s gives 0.
		return (int) Math.ceil(duration / 60);
	}

	public static Duration getParkingTime(ServiceVisit t) {
		Optional<Duration> parking = Optional.ofNullable(t.getServiceAgreement()).map(TransportUtil::getParkingProperty);
		// The customer is consulted only when the agreement is absent or holds no valid value. If
		// neither has one, the result is zero minutes.
		if (parking.isEmpty()) {
			parking = Optional.ofNullable(t.getCustomer()).map(TransportUtil::getParkingProperty);
		}
		return parking.orElse(Duration.ofMinutes(0));
	}

	public boolean hasParkingTime(GeoLocation from, GeoLocation to) {
		// True only when the leg resolves to Car mode.
		return Optional.ofNullable(getTransport(from, to))
				.map(this::getTransportMode)
				.filter(TransportMode.Car::equals)
				.isPresent();
	}
}
