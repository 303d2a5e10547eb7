/*
 * Defines a route as an active resource with a source: it exposes a name, day groups, a default
 * employee, associated employees and a stash flag. It also names the property keys under which
 * route settings are stored as strings. The helpers in this package read settings through these
 * keys, so renaming a key changes which stored property is found.
 */
package dk.jalrolix.dispatch.route;

import dk.jalrolix.dispatch.resource.ResourceBySource;
import dk.jalrolix.dispatch.time.DayGroup;
import dk.jalrolix.dispatch.version.ActiveResource;
import dk.jalrolix.dispatch.version.ResourceReference;

import java.util.List;
import java.util.Set;

public interface Route extends ResourceBySource, ActiveResource {

	public static final String ACTIVE_DAYGROUPS_PROPERTY_ID = "ActiveOnDayGroups";
	public static final String ROUTE_NAME_PROPERTY_ID = "name";
	public static final String ASSOCIATED_EMPLOYEES_PROPERTY_ID = "associatedEmployees";

	public static final String PROPERTY_TRANSPORT_MODE = "transportMode";
	public static final String PROPERTY_REQUIRED_EMPLOYEES = "requiredEmployees";

	/**
	 * "when" holds times decoded by RouteUtil.getRouteWhen; "whenSchedule" holds weekly hours JSON
	 * compared as raw text in changeOfRouteWhen and parsed by getWhenSchedule.
	 */
	public static final String WHEN_PROPERTY_ID = "when";
	public static final String WHEN_SCHEDULE_PROPERTY_ID = "whenSchedule";

	public static final String ROUTE_CUSTOMER = "routeCustomer";
	public static final String ROUTE_LOCATION = "location";

	/**
	 * Each holds the exact name of a RouteLocationBeforeAndAfter constant.
	 */
	public static final String LOCATION_BEFORE_ROUTE = "locationBeforeRoute";
	public static final String LOCATION_AFTER_ROUTE = "locationAfterRoute";
	public static final String SHARED = "shared";
	
	public static final String SERVICE_CENTER = "serviceCenter"; 

	public static final String STASH = "stash";

	/**
	 * "bookableWhen" holds times decoded by RouteUtil.getRouteBookable; "bookableSchedule" holds
	 * weekly hours JSON parsed by BookableRouteUtil.getBookableSchedule.
	 */
	public static final String BOOKABLE_PROPERTY_ID = "bookableWhen";
	public static final String BOOKABLE_SCHEDULE_PROPERTY_ID = "bookableSchedule";

	public static final String PROPERTY_ACTIVE_CHILDREN = "activeChildren";

	public static final String ROUTE_GROUP_PROPERTY_ID = "groups";

	public String getName();

	/**
	 * @return Returns the list of day groups where this route is active.
	 */
	public List<DayGroup> getDayGroups();

	/**
	 * @return Returns default employee of this route. Can be null, if no default
	 *         employee.
	 */
	public String getDefaultEmployee();

	public Set<ResourceReference> getAssociatedEmployees();

	public boolean isStash();

}
