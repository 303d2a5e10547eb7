/*
 * Computes transport time and distance along one day route: from a start location, through the
 * included visits in time order, to an end location. setVisits filters and sorts the visits, and
 * setDayRouteHeader or the location setters fix the endpoints and the transport mode. Both must
 * run before the totals or the per-visit lookups, which read the shared visits list. Each leg is
 * found by visit id and runs from the previous geolocated visit, or from the start location for
 * the first visit, plus a final leg from the last visit to the end location. Times and distances
 * come from the inherited TransportUtil rules.
 */
package dk.jalrolix.dispatch.location;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.VisitCancelledState;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.calendar.VisitMode;
import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.cancellation.CancellationService;
import dk.jalrolix.dispatch.cancellation.CancellationUtil;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.time.When;

import java.time.Duration;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public abstract class TransportRouteUtil<R extends GeoLocated> extends TransportUtil {

	private GeoLocation locationBeforeRoute, locationAfterRoute;
	private List<R> visits;
	private ServiceVisitFamilyUtil serviceVisitfamilyUtil;
	private Function<R, ServiceVisit> getVisit;
	private CancellationService cancellationService;

	public TransportRouteUtil(final GeoDistanceService distanceService, final PropertyService propertyService, final Function<R, ServiceVisit> getVisit) {
		super(distanceService, propertyService);
		this.getVisit = getVisit;
		this.cancellationService = CancellationUtil.getCancellationService(propertyService);
	}

	/**
	 * Adds the minutes before each visit that include accepts, then the leg from the last visit to
	 * the end location. An empty visit list gives 0.
	 */
	public int getTransport() {
		int transportTime = getVisits().stream()
				.filter(this::include)
				.map(this::getId)
				.map(this::getTransportTimeBefore)
				.reduce(Integer::sum)
				.orElse(0);
		transportTime += Optional.ofNullable(getLastVisit()).map(v -> getTransportTimeAfter(getId(v))).orElse(0);
		return transportTime;
	}

	/**
	 * Sums the distances in the same way as getTransport, each leg already divided by 1000 in
	 * getDistanceBefore and getDistanceAfter.
	 */
	public double getDistance() {
		double distance = getVisits().stream()
				.filter(this::include)
				.map(this::getId)
				.map(this::getDistanceBefore)
				.reduce(Double::sum)
				.orElse(0d);
		distance += Optional.ofNullable(getLastVisit()).map(v -> getDistanceAfter(getId(v))).orElse(0d);
		return distance;
	}

	public void setDayRouteHeader(final DayRouteHeader dayRouteHeader, final CustomerService customerService,
			final EmployeeService employeeService, final RouteService routeService, final ResourceProvider<Location> locationService) {
		Route route = routeService.getResource(dayRouteHeader.getRouteId());
		setTransportMode(DayRouteUtil.getTransportMode(dayRouteHeader, RouteUtil.getTransportMode(route)));
		// Resolved lazily: the day route's assigned employee's location on the route date, else
		// the route's default employee looked up by id, else null. Both endpoint lookups below
		// share this supplier.
		Supplier<GeoLocation> geoLocationByEmployee = () -> Optional.ofNullable(dayRouteHeader.getAssignedEmployee())
				.map(dayRouteAssignedEmployee -> dayRouteAssignedEmployee.getGeoLocationOn(dayRouteHeader.getDate()))
				.orElseGet(() -> Optional.ofNullable(route.getDefaultEmployee())
						.map(employeeService::getResource)
						.map(routeDefaultEmployee -> routeDefaultEmployee.getGeoLocationOn(dayRouteHeader.getDate()))
						.orElse(null));
		setLocationBeforeRoute(RouteUtil.getLocationBeforeRoute(route, customerService, locationService, geoLocationByEmployee));
		setLocationAfterRoute(RouteUtil.getLocationAfterRoute(route, customerService, locationService, geoLocationByEmployee));
	}

	public void setLocationBeforeRoute(final GeoLocation locationBeforeRoute) {
		this.locationBeforeRoute = locationBeforeRoute;
	}

	public void setLocationAfterRoute(final GeoLocation locationAfterRoute) {
		this.locationAfterRoute = locationAfterRoute;
	}

	public GeoLocation getLocationBeforeRoute() {
		return locationBeforeRoute;
	}

	public GeoLocation getLocationAfterRoute() {
		return locationAfterRoute;
	}

	protected void setVisits(final Collection<? extends R> visits) {
		// The family helper is built from every visit before filtering, and it must be set first
		// because include consults it for cancellation and online mode.
		List<ServiceVisit> allVisits = visits.stream().map(getVisit::apply).collect(Collectors.toList());
		this.serviceVisitfamilyUtil = ServiceVisitFamilyUtil.byCachedVisits(allVisits);
		this.visits = visits.stream()
				.filter(this::include)
				.sorted(this::compare)
				.collect(Collectors.toList());
	}

	/**
	 * Orders visits by their When values, which subclasses supply through getWhen.
	 */
	protected int compare(R v1, R v2) {
		return getWhen(v1).compareTo(getWhen(v2));
	}

	public List<R> getVisits() {
		return visits;
	}

	/**
	 * A visit counts only if its time is fixed, it is not a family parent, it is not deleted,
	 * suspended or excluded by cancellation, the family test for online mode fails, and its
	 * location is not the anywhere location. A null location does not exclude it.
	 */
	public boolean include(R r) {
		ServiceVisit v = this.getVisit.apply(r);
		return v.isWhenFixed()
				&& !ServiceVisitFamilyUtil.isParent(v)
				&& !v.isDeleted()
				&& !excludeByCancellation(v)
				&& !VisitCancelledState.isSuspended(v)
				&& !serviceVisitfamilyUtil.test(v, VisitMode::isOnline)
				&& !Optional.ofNullable(v.getGeoLocation())
						.map(GeoLocation::isAnywhere).orElse(false);
	}

	/**
	 * A cancelled visit collects the Cancellation of each cancelled family member and is excluded
	 * unless at least one of them includes transport. When no cancellation record is found, the
	 * visit is excluded. A visit the family helper does not report as cancelled is kept.
	 */
	private boolean excludeByCancellation(ServiceVisit v) {
		if (serviceVisitfamilyUtil.isCancelled(v)) {
			List<Cancellation> cancellations = new LinkedList<>();
			serviceVisitfamilyUtil.collect(v, c -> 
				{ if (VisitLifeCycleState.isCancelled(c)) {
					Cancellation cancellation = CancellationUtil.getCancellation(cancellationService, c);
					if (cancellation != null) {
						cancellations.add(cancellation);
					}
				} }
			);
			return !cancellations.stream().anyMatch(Cancellation::includeTransport);
		} else {
			return false;
		}
	}

	public abstract When getWhen(R visit);

	public abstract String getId(R visit);

	public TransportMode getTransportModeBefore(final String id) {
		GeoDistance d = getTransportBefore(id);
		return getTransportMode(d);
	}

	public int getTransportTimeBefore(final String id) {
		GeoDistance d = getTransportBefore(id);
		return getDurationWithOverheadAndScale(d);
	}

	public int getTransportTimeAfter(final String id) {
		GeoDistance d = getTransportAfter(id);
		return getDurationWithOverheadAndScale(d);
	}

	public double getDistanceBefore(final String id) {
		GeoDistance d = getTransportBefore(id);
		// Returns 0 when there is no leg, for example when the visit or a location is missing.
		return d != null ? d.getDistance(this.transportMode) / 1000d : 0d;
	}

	public double getDistanceAfter(final String id) {
		GeoDistance d = getTransportAfter(id);
		return d != null ? d.getDistance(this.transportMode) / 1000d : 0d;
	}

	private R getInstance(final String id) {
		return visits.stream()
				.filter(v -> match(v, id))
				.findFirst()
				.orElse(null);
	}

	/**
	 * Walks the sorted list, remembering the last visit whose location is geolocated, so
	 * ungeolocated visits are skipped. For visits A (geolocated), B (not geolocated) and C, the
	 * previous visit of C is A. Returns null when nothing geolocated precedes the visit or when
	 * the id matches no visit.
	 */
	private R getPrevious(final String id) {
		int j = -1;
		for (int i = 0; i < visits.size(); i++) {
			R v = visits.get(i);
			if (match(v, id)) {
				return j != -1 ? visits.get(j) : null;
			}
			if (v.getGeoLocation() != null && v.getGeoLocation().isGeoLocated()) {
				j = i;
			}
		}
		return null;
	}

	public abstract boolean match(R visit, String id);

	public GeoDistance getTransportBefore(final String id) {
		GeoLocated from = getPrevious(id);
		GeoLocated to = getInstance(id);
		// With no earlier geolocated visit, the leg starts at the route's start location. It is
		// null if that location or the visit's location is missing.
		if (from == null && to != null) {
			return locationBeforeRoute != null && to.getGeoLocation() != null ? getTransport(locationBeforeRoute, to.getGeoLocation()) : null;
		}
		return getTransport(from, to);
	}

	public GeoDistance getTransportAfter(final String id) {
			GeoLocated from = getInstance(id);
			// Only the last visit has an after-leg, to the end location, and every other id gives
			// null. isLastVisit succeeding guarantees that from is non-null here.
			if (isLastVisit(id)) {
				return locationAfterRoute != null && from.getGeoLocation() != null ? getTransport(from.getGeoLocation(), locationAfterRoute) : null;
			}
			return null;
	};

	public R getFirstVisit() {
		if (visits != null && visits.size() > 0) {
			return visits.get(0);
		}
		return null;
	}
	
	public R getLastVisit() {
		if (visits != null && visits.size() > 0) {
			return visits.get(visits.size() - 1);
		}
		return null;
	}
	
	private boolean isLastVisit(final String id) {
		return Optional.ofNullable(getLastVisit()).map(last -> match(last, id)).orElse(false);
	}

	/**
	 * Requests a distance for each consecutive pair in the sequence: start location, geolocated
	 * visit locations, end location. Without a start location, the first leg begins at the first
	 * visit. The list from toList is unmodifiable, hence the copy before the end location is
	 * appended.
	 */
	public List<GeoDistance> getDistances() {
		List<GeoDistance> distances = new LinkedList<>();
		GeoLocation prev = locationBeforeRoute;
		List<GeoLocation> geoLocations = visits.stream()
				.map(GeoLocated::getGeoLocation)
				.filter(gl -> gl != null && gl.isGeoLocated())
				.toList();
		if (locationAfterRoute != null) {
			geoLocations = new LinkedList<>(geoLocations);
			geoLocations.add(locationAfterRoute);
		}
		for (GeoLocation gl : geoLocations) {
			if (prev != null) {
				GeoDistance dist = this.distanceService.requestDistance(prev.getId(), gl.getId(), this.transportMode);
				distances.add(dist);
			}
			prev = gl;
		}
		return distances;
	}

	/**
	 * The geolocated points of the route in order: the start location, the visits and the end
	 * location, each where present.
	 */
	public List<GeoLocation> getLocations() {
		List<GeoLocation> locations = new LinkedList<>();
		Optional.ofNullable(locationBeforeRoute).ifPresent(locations::add);
		visits.stream().map(GeoLocated::getGeoLocation).forEach(locations::add);
		Optional.ofNullable(locationAfterRoute).ifPresent(locations::add);
		locations.removeIf(gl -> gl == null || !gl.isGeoLocated());
		return locations;
	}

	/**
	 * Parking time applies only when the leg before the visit resolves to Car, after any switch to
	 * walking. Otherwise the result is zero minutes.
	 */
	public Duration getParkingTimeBefore(ServiceVisit v) {
		return Optional.ofNullable(getTransportBefore(v.getId()))
				.map(this::getTransportMode)
				.filter(TransportMode.Car::equals)
				.map(m -> TransportUtil.getParkingTime(v))
				.orElse(Duration.ofMinutes(0));
	}
}
