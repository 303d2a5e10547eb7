/*
 * Static helpers that read typed values out of a route's string properties: colour, transport
 * mode, required employees, child count, boolean flags, times and weekly schedules. Location
 * lookups go through the location provider first and fall back to the customer provider. The
 * change checks compare a previous and an updated route and treat a null previous route as a
 * change.
 */
package dk.jalrolix.dispatch.route;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.location.GeoLocated;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.location.LocationUtil;
import dk.jalrolix.dispatch.location.TransportMode;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.HoursJSONConverter;
import dk.jalrolix.dispatch.time.HoursSchedule;
import dk.jalrolix.dispatch.time.When;

import java.awt.Color;
import java.text.ParseException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.json.JSONException;

public class RouteUtil {

	public static final String UNPLANNED_CONTAINER = "unplanned";
	public static final String SHARED_ROUTES_FATUREID = "sharedRoutes";
	public static final String SERVICE_CENTER_FEATUREID = "serviceCenters";

	public static Color getRouteColor(Route route) {
		Color col = null;
		// The colour is stored as a decimal RGB integer; for example, "16711680" (0xFF0000) gives
		// red.
		String c = route.getProperty("color");
		if (c != null) {
			col = new Color(Integer.parseInt(c));
		}

		return col;
	}

	public static TransportMode getTransportMode(Route route) {
		String mode = route.getProperty(Route.PROPERTY_TRANSPORT_MODE);
		// TransportMode.None is passed to decode as the fallback mode.
		return TransportMode.decode(mode, TransportMode.None);
	}

	public static GeoLocation getLocationBeforeRoute(Route route, ResourceProvider<Customer> customerService,
			ResourceProvider<Location> locationService, Supplier<GeoLocation> geoLocationByEmployee) {
		return getLocationByRouteProperty(Route.LOCATION_BEFORE_ROUTE, route, customerService, locationService, geoLocationByEmployee);
	}
	
	public static GeoLocation getLocationAfterRoute(Route route, ResourceProvider<Customer> customerService,
			ResourceProvider<Location> locationService, Supplier<GeoLocation> geoLocationByEmployee) {
		return getLocationByRouteProperty(Route.LOCATION_AFTER_ROUTE, route, customerService, locationService, geoLocationByEmployee);
	}
	
	/**
	 * The property must exactly match a constant name, such as "ROUTE"; valueOf is case-sensitive,
	 * so "route" throws IllegalArgumentException.
	 */
	private static GeoLocation getLocationByRouteProperty(String routeLocationProperty, Route route, ResourceProvider<Customer> customerService,
			ResourceProvider<Location> locationService, Supplier<GeoLocation> geoLocationByEmployee) {
		String locationProperty = route.getProperty(routeLocationProperty);
		RouteLocationBeforeAndAfter locationBeforeAfter = locationProperty != null ? RouteLocationBeforeAndAfter.valueOf(locationProperty) : null ;

		if (locationBeforeAfter == null) {
			// A missing property resolves to NONE, which yields null.
			locationBeforeAfter = RouteLocationBeforeAndAfter.NONE;
		}

		GeoLocation geoLocation = null;
		switch (locationBeforeAfter) {
		case EMPLOYEE:
			// The supplier runs only in this case, so the employee's location is looked up only
			// when it is needed.
			geoLocation = geoLocationByEmployee.get();
			break;
		case ROUTE:
			geoLocation = getGeoLocation (route, customerService, locationService);
			break;
		case NONE:
			break;
		default:
			break;
		}

		return geoLocation;

	}
	
	public static int getNumberOfRequiredEmployees(Route route) {
		int neededEmployees = 1;
		try {
			neededEmployees = Integer.parseInt(route.getProperty(Route.PROPERTY_REQUIRED_EMPLOYEES));
		} catch (NumberFormatException e) {
			// missing or malformed value keeps the default of one employee
		}
		// Any parsed integer is returned unchanged, including zero or a negative value.
		return neededEmployees;
	}

	/**
	 * @param route
	 * @return number of active children, 0 indicates no children
	 */
	public static int getActiveChildren(Route route) {
		try {
			// A missing property gives 0 through orElse; text such as "x" throws inside map and is
			// caught below, which also gives 0.
			return Optional.ofNullable(route.getProperty(Route.PROPERTY_ACTIVE_CHILDREN)).map(Integer::parseInt).orElse(0);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static GeoLocation getGeoLocation(Route r, ResourceProvider<Customer> customerService,
			ResourceProvider<Location> locationService) {
		// The route's own location wins; the customer is looked up only when that yields null, and
		// an unknown customer also gives null.
		return Optional.ofNullable(getGeoLocation(r, locationService)).orElseGet(() -> Optional.ofNullable(r.getProperty(Route.ROUTE_CUSTOMER))
					.map(customerService::getResource)
					.map(GeoLocated::getGeoLocation)
					.orElse(null));
	}

	public static GeoLocation getGeoLocation(Route r, ResourceProvider<Location> locationService) {
		// Null when the location property is missing or the provider has no such location.
		return Optional.ofNullable(getLocation(r, locationService))
			.map(l -> LocationUtil.getGeoLocation(l, locationService))
			.orElse(null);
	}

	public static Location getLocation(Route r, ResourceProvider<Location> locationService) {
		return Optional.ofNullable(r.getProperty(Route.ROUTE_LOCATION))
				.map(locationService::getResource)
				.orElse(null);
	}

	/**
	 * Null, not an empty list, when the property is missing.
	 */
	public static List<When> getRouteWhen(Route r) {
		return Optional.ofNullable(r.getProperty(Route.WHEN_PROPERTY_ID))
				.map(HoursJSONConverter::timeDecoding)
				.orElse(null);
	}

	public static List<When> getRouteBookable(Route r) {
		return Optional.ofNullable(r.getProperty(Route.BOOKABLE_PROPERTY_ID))
				.map(HoursJSONConverter::timeDecoding)
				.orElse(null);
	}

	public static boolean changeOfDayGroups(Route prev, Route updated) {
		// Order is ignored: [Mon, Tue] against [Tue, Mon] has the same size and full containment,
		// so it reports no change.
		return prev == null || prev.getDayGroups().size() != updated.getDayGroups().size()
				|| !prev.getDayGroups().containsAll(updated.getDayGroups());
	}

	public static boolean changeOfRouteWhen(Route prev, Route current) {
		// Decoded time lists are compared with equals, but schedules are compared as raw text, so
		// the same schedule JSON with its keys in a different order counts as a change.
		return prev == null
				|| !Objects.equals(getRouteWhen(prev), getRouteWhen(current))
				|| !Objects.equals(prev.getProperty(Route.WHEN_SCHEDULE_PROPERTY_ID),
						current.getProperty(Route.WHEN_SCHEDULE_PROPERTY_ID));
	}

	public static boolean changedEmployee(Route prev, Route updated) {
		// Two null default employees count as unchanged.
		return prev == null || !Objects.equals(updated.getDefaultEmployee(), prev.getDefaultEmployee());
	}

	public static boolean isShared(Route r) {
		return Boolean.parseBoolean(r.getProperty(Route.SHARED));
	}

	public static boolean isServiceCenter(Route r) {
		return Boolean.parseBoolean(r.getProperty(Route.SERVICE_CENTER));
	}

	public static boolean isStash(Route r) {
		return Boolean.parseBoolean(r.getProperty(Route.STASH));
	}
	
	/**
	 * Returns the first group id that the service resolves; ids it can't resolve are skipped, and
	 * the order follows the set's iteration order.
	 */
	public static ResourceGroup getSharedResponsibleOrganisation(Route route, ResourceGroupService resourceGroupService) {
		if (route != null) {
			Set<String> ids = ResourceGroupUtil.getGroupIds(route);
			return ids.stream()
					.map(resourceGroupService::getResource)
					.filter(Objects::nonNull)
					.findFirst()
					.orElse(null);
		} else {
			return null;
		}
	}

	public static FeatureConfigurationMonitor getServiceCenterFeatureMonitor(PropertyService propertyService) {
		return propertyService.getFeatureMonitor(SERVICE_CENTER_FEATUREID);
	}

	/**
	 * A null route gives false and skips the property lookup.
	 */
	public static boolean isStationary(Route r) {
		return r != null && getTransportMode(r) == TransportMode.Stationary;
	}

	/**
	 * Works like getBookableSchedule but reads the when schedule; a parse failure is printed and
	 * gives null.
	 */
	public static HoursSchedule getWhenSchedule(Route r) {
		HoursSchedule schedule = null;
		try {
			String v = r.getProperty(Route.WHEN_SCHEDULE_PROPERTY_ID);
			if (v == null) return null;
			schedule = HoursJSONConverter.weekHoursFromJSONObject(v);
		} catch (JSONException | ParseException e) {
			e.printStackTrace();
		}
		return schedule;
	}


}
