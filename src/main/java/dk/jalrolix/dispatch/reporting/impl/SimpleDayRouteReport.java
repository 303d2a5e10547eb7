/*
 * Builds the rows of a day-route report as a list of string-keyed maps, one per shown visit, with
 * the route totals written into the first map. The constructor sets up two helpers over the
 * route's visits: a family helper and a transport helper. extractData reads the totals from the
 * route's activity log and filters visits through hide. It then fills each row from the customer,
 * formatVisitAddress and prettyPrintDistance, and timeStr formats every minute total as hours and
 * minutes.
 */
package dk.jalrolix.dispatch.reporting.impl;

import dk.jalrolix.dispatch.MultiTenantSafe;
import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.ActivityProfile;
import dk.jalrolix.dispatch.activity.ActivityProfileDayRouteUtil;
import dk.jalrolix.dispatch.activity.TransportDayRouteUtil;
import dk.jalrolix.dispatch.activity.TransportServiceVisitUtil;
import dk.jalrolix.dispatch.activity.WorktimeFinalUtil;
import dk.jalrolix.dispatch.activity.attributes.DayRouteTransportDistance;
import dk.jalrolix.dispatch.activity.attributes.DayRouteTransportTime;
import dk.jalrolix.dispatch.calendar.DeliveredState;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.VisitCancelledState;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.location.TransportUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.time.When;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleDayRouteReport {

	protected final Logger log = Logger.getLogger(this.getClass().getName());

	/**
	 * Matches a whole address that contains a four-digit group with a non-word character before it
	 * and non-word characters then letters after it; the greedy leading .* makes the last such
	 * group the one captured.
	 */
	@MultiTenantSafe
	private final static Pattern ZIP_CODE = Pattern.compile(".*\\W(\\d{4})\\W+[A-z]+.*");
	
	private final DayRoute dayRoute;
	
	private String name;

	private ServiceVisitFamilyUtil familyUtil;
	
	private PropertyService propertyService;

	private ActivityLogService activityLogService;

	private TransportServiceVisitUtil util;

	public SimpleDayRouteReport(DayRoute dayRoute, Route route, GeoDistanceService geoDistanceService,
			PropertyService propertyService, ActivityLogService activityLogService,
			CustomerService customerService, EmployeeService employeeService, RouteService routeService, ResourceProvider<Location> locationService) {
		this.dayRoute = dayRoute;
		this.propertyService = propertyService;
		this.activityLogService = activityLogService;
		name = route.getName();
		// hide, the visit descriptions and the visit durations all rely on this family helper.
		this.familyUtil = ServiceVisitFamilyUtil.byCachedVisits(dayRoute.getVisits());
		// Queried by visit id for the leg leading to each visit.
		this.util = new TransportDayRouteUtil(geoDistanceService, customerService, employeeService, routeService,
				propertyService, locationService).getInstance(dayRoute.getDayRouteHeader(),
						dayRoute.getVisits());
	}

	/**
	 * True for visits left out of the report: family children, visits the family helper reports
	 * cancelled, visits not delivered, and suspended visits.
	 */
	private boolean hide(ServiceVisit v) {
		return 
			ServiceVisitFamilyUtil.isChild(v) || 
			familyUtil.isCancelled(v) || 
			DeliveredState.getState(v) == DeliveredState.NotDelivered||
			VisitCancelledState.isSuspended( v );
	}

	/**
	 * A missing time counts as zero; the value is rounded to the nearest whole number, so 14.5
	 * becomes 15.
	 */
	private int getActivity(ActivityProfile ap, String type) {
		Double t = ap.getTime(type);
		if (t == null) {
			t = 0.0;
		}
		return (int) Math.round(t);
	}
	
	/**
	 * Selve data ekstraktionen.
	 */
	protected List<Map<String, ?>> extractData(boolean mergeHeaderWithFirstVisit) {
		// If no activity log exists, these totals stay zero and the time span stays empty.
		double ptime = 0.0;
		int work = 0;
		int internal = 0;
		int other = 0;
		int transport = 0;
		double accumulatedTransportLength = 0.0;
		Integer accumulatedTransportTime = 0;
		List<When> whens = List.of();
		
		// Totals get a trailing '*' when the header's version property is present and differs from
		// the route's visit version id; a missing property means not estimated, and a non-numeric
		// one makes parseInt throw.
		boolean estimated = Optional.ofNullable(dayRoute.getDayRouteHeader().getProperty("GoogleVersion"))
							.map(Integer::parseInt)
							.map(googleVersion -> googleVersion != dayRoute.getVisitVersion().getId())
							.orElse(false);

		ActivityLog al = activityLogService.getActivityLogBySourceId(Route.class, dayRoute.getRouteId(),
				dayRoute.getDayRouteHeader().getDate());

		// Without a log, a recalculation is requested, but this call does not read it back and
		// reports zero totals.
		if (al != null) {
			ActivityProfile ap = ActivityProfileDayRouteUtil.getCalculatedActivityProfileFromActivityLog(al);
			if (ap != null) {
				// Profile keys 7, 3, 2, 1 and 6 feed the internal, customer, other, transport and
				// parking totals.
				internal = getActivity(ap, "7");
				work = getActivity(ap, "3");
				other = getActivity(ap, "2");
				transport = getActivity(ap, "1");
				ptime = getActivity(ap, "6");
			}
			// The distance is truncated to a whole number before dividing, so 12345.6 gives
			// 12.345, shown later as 12.3.
			accumulatedTransportLength = DayRouteTransportDistance.getDistance(al).intValue() / 1000d;
			accumulatedTransportTime = DayRouteTransportTime.getSeconds(al);
			whens = WorktimeFinalUtil.getRouteWorktime(al);
		} else {
			activityLogService.recalcActivityLogBySourceId(Route.class, dayRoute.getRouteId(), dayRoute.getDayRouteHeader().getDate());
		}

		final Employee employee = dayRoute.getDayRouteHeader().getAssignedEmployee();
		// Only visits that pass hide become rows, and their count is reported as numberOfVisits.
		List<ServiceVisit> visits = dayRoute.getVisits().stream().filter(v -> !hide(v)).toList();

		final LinkedList<Map<String, ?>> mapData = new LinkedList<>();
		ServiceVisit lastVisit = null;
		for (ServiceVisit visit : visits) {
			try {
				Customer customer = visit.getCustomer();
				String description = customer.getProperty("description");
				// A non-blank customer description goes on its own line after the prefix; the
				// family description, joined with carriage returns, is put in front of it.
				if (!(description == null || description.trim().length() <= 0)) {
					description = "\nVIGTIGT: " + description;
				} else {
					description = "";
				}
				description = familyUtil.getDescription(visit, "\r") + description;
				VisitLifeCycleState state = VisitLifeCycleState.getState(visit);

				Map<String, Object> map = new HashMap<>();
				map.put("customerFullName", customer.getType() == Customer.Type.Internal ? "Intern aktivitet" : customer.getFullName());
				map.put("customerPhone", customer.getProperty("phone"));
				map.put("customerAddress", formatVisitAddress(visit));
				map.put("visitDescription", description);
				map.put("visitDateHours", visit.when().hoursToString());
				map.put("visitDuration", familyUtil.getDuration(visit));
				// A cancelled visit shows a fixed marker instead of the leg distance and time.
				map.put("visitTransport", state == VisitLifeCycleState.Cancelled ? "AFLYST" : prettyPrintDistance(lastVisit, visit));
				mapData.add(map);
				lastVisit = visit;
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			}
		}
		// Without merging, or with no rows, a fresh map is pushed to the front to hold only the
		// header; otherwise the header keys go into the first visit's map.
		if (!mergeHeaderWithFirstVisit || mapData.isEmpty()) {
			mapData.push(new HashMap<>());
		}
		Map<String, Object> headMap = (Map<String, Object>) mapData.getFirst();
		headMap.put("routeName", name);
		headMap.put("date", TimeUtility.asDate(dayRoute.getDayRouteHeader().getDate()));
		headMap.put("timespan", When.whenListToString(whens));
		// Seconds become rounded minutes: 3690 s is 61.5, rounded to 62, shown as 01:02.
		headMap.put("transportationTime", timeStr((int) Math.round(accumulatedTransportTime / 60.0)) + (estimated ? "*" : ""));
		headMap.put("parkingTime", timeStr((int) Math.round(ptime)));
		headMap.put("customerTime", timeStr(work));
		headMap.put("internalTime", timeStr(internal));
		headMap.put("otherTime", timeStr(other));
		headMap.put("transportTime", timeStr(transport));
		headMap.put("numberOfVisits", visits.size());
		headMap.put("totalDistance", String.format("%.1f", accumulatedTransportLength) + (estimated ? "*" : ""));
		headMap.put("transportFeatureEnabled", TransportUtil.isTransportFeatureEnabled(propertyService));
		headMap.put("assignedEmployee", EmployeeFactory.getNameWithLogin(employee, "-"));
		
		return mapData;
	}
	
	/**
	 * Visits whose geolocation is anywhere get a fixed label. Otherwise a line break is inserted
	 * before the matched four-digit group, so 'Main Street 12, 1234 Town' becomes 'Main Street 12,
	 * ' and '1234 Town'. Addresses that don't match are returned unchanged.
	 */
	private String formatVisitAddress(ServiceVisit visit) {
		if (visit.getGeoLocation().isAnywhere()) {
			return "Uden adresse";
		}
		String address = visit.getGeoLocation().getWrittenAddress();
		String formattedAddress = address;
		Matcher m = ZIP_CODE.matcher(address);
		if (m.matches()) {
			int idx = m.end(1) - m.group(1).length();
			formattedAddress = address.substring(0, idx) + "\n" + address.substring(idx);
		}
		return formattedAddress;
	}

	/**
	 * Formats the helper's distance and time before the visit in the default locale, e.g. 3.26 and
	 * 7.6 give '3.3 km - 8 min'; '---' is only returned for a null visit.
	 */
	private String prettyPrintDistance(ServiceVisit lastVisit, ServiceVisit visit) {
		String prettyDistance = "---";
		if (visit != null ) {
			double min = util.getTransportTimeBefore(visit.getId());
			double km = util.getDistanceBefore(visit.getId());
			prettyDistance =  String.format("%.1f km - %.0f min", km, min);
		}
		return prettyDistance;
	}
	
	/**
	 * Minutes become zero-padded hours and minutes, e.g. 125 gives 02:05.
	 */
	private String timeStr(int t) {
		return String.format("%02d:%02d", t / 60, t % 60);
	}

}
