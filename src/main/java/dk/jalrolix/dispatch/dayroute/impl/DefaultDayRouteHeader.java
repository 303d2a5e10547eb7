/*
 * Holds one day route header: a route, a date, the employee assigned on that date and whether that
 * employee is the route's default, plus versioned properties from the inherited base. Static
 * helpers build and split the composed id, which is the route id, an '@' and the date formatted
 * dd-MM-yy. The constructor passes the same composed id to the base. Lock state and overridden
 * route settings are derived from the properties map.
 */
package dk.jalrolix.dispatch.dayroute.impl;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.util.ThreadLocalSimpleDateFormat;
import dk.jalrolix.dispatch.version.AbstractAbstractResource;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Maps routes to employees. Each entry states that an employee
 * has been assigned to a route on a given date.
 */

public class DefaultDayRouteHeader  extends AbstractAbstractResource implements DayRouteHeader {
	Employee employee;
	boolean defaultEmployee;
	Route route;
	LocalDate date;
	private static final ThreadLocalSimpleDateFormat formatDate = new ThreadLocalSimpleDateFormat("dd-MM-yy");

	public static final String getComposedId(DayRouteHeaderId id) {
		return getComposedId(id.routeId(), id.date());
	}
	
	public static final String getComposedId(String routeId, LocalDate date) {
		// A route id that itself contains '@' yields more than two tokens when split, so the
		// helpers below cannot take such an id apart again.
		return routeId + "@" + formatDate.format(date);
	}
	
	public static final LocalDate getComposedIdDate(String composedId) {
		// An id without '@' leaves a single token, so tokens[1] throws; that case and any parse
		// failure are printed and turned into null.
		String[] tokens = composedId.split("@");
		try {
			return formatDate.parseLocal(tokens[1]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final String getComposedIdRouteId(String composedId) {
		String[] tokens = composedId.split("@");
		// Returns null unless exactly one '@' is present, so callers must handle a null route id.
		return tokens.length == 2 ? tokens[0] : null;
	}
	
	public DefaultDayRouteHeader(Route r, LocalDate date, Employee employee, boolean isDefault, Map<String, String> properties, Version version) {
		// The id is computed from the route's id, so a null route fails here.
		super(DayRouteHeader.getComposedId(r.getId(), date), properties, version);
		this.employee = employee;
		this.route = r;
		this.date = date;
		this.version = version;
		this.defaultEmployee = isDefault;
	}

	@Override
	public boolean isLockToCalendar() {
		// Dates before today are always considered locked.
		boolean lockedToCalendar = date.isBefore(LocalDate.now())
										|| Boolean.parseBoolean(properties.get("lockedToCalendar"));
		
		return lockedToCalendar;
	}

	/* (non-Javadoc)
	 * @see dk.jalrolix.dispatch.dayroute.DayRouteHeader#getAssignedEmployeeId()
	 */
	@Override
	public String getAssignedEmployeeId() {
		return employee != null ? employee.getId() : null;
	}

	/* (non-Javadoc)
	 * @see dk.jalrolix.dispatch.dayroute.DayRouteHeader#getAssignedEmployee()
	 */
	@Override
	public Employee getAssignedEmployee() {
		return employee;
	}
	
	/* (non-Javadoc)
	 * @see dk.jalrolix.dispatch.dayroute.DayRouteHeader#isAssignedEmployeeDefault()
	 */
	@Override
	public boolean isAssignedEmployeeDefault() {
		return defaultEmployee;
	}

	
	/* (non-Javadoc)
	 * @see dk.jalrolix.dispatch.dayroute.DayRouteHeader#getRoute()
	 */
	@Override
	public Route getRoute() {
		return route;
	}

	/* (non-Javadoc)
	 * @see dk.jalrolix.dispatch.dayroute.DayRouteHeader#getRouteId()
	 */
	@Override
	public String getRouteId() {
		return route.getId();
	}

	/* (non-Javadoc)
	 * @see dk.jalrolix.dispatch.dayroute.DayRouteHeader#getDate()
	 */
	@Override
	public LocalDate getDate() {
		return date;
	}

	/* (non-Javadoc)
	 * @see dk.jalrolix.dispatch.dayroute.DayRouteHeader#getSourceId(java.lang.Class)
	 */
	@Override
	public String getSourceId(Class<? extends AbstractResource> type) {
		// Only route and employee act as sources; any other type yields null, as does an employee
		// lookup when nobody is assigned.
		if (Route.class.equals(type)) {
			return route.getId();
		} else if (Employee.class.equals(type)) {
			return getAssignedEmployeeId();
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see dk.jalrolix.dispatch.dayroute.DayRouteHeader#getChangedRouteProperties()
	 */
	@Override
	public Set<String> getChangedRouteProperties() {
		// Reports which of these four route settings this header overrides in its own properties;
		// a key counts as present whatever its value.
		return Stream.of(
				"qualifications",
				"when",
				"bookableWhen",
				"transportMode"
				)
				.filter(properties::containsKey)
				.collect(Collectors.toSet());
	}
}
