/*
 * Implements a route as a versioned resource whose settings live in a string property map; name,
 * day groups, associated employees and stash flag are read from that map, and the default employee
 * is held in a separate field. A route counts as active on a date when the shared activity check
 * passes and one of its day groups includes that date's weekday. It reports an empty set of
 * inactive periods and is never suspended. For the Employee type it gives its default employee as
 * the source id.
 */
package dk.jalrolix.dispatch.route;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceBySource;
import dk.jalrolix.dispatch.time.DayGroup;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.version.AbstractAbstractResource;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ActiveResourceInactivePeriod;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class DefaultRoute extends AbstractAbstractResource implements Route, ResourceBySource {

	/** List of assigned daygroups where the route is active */
	private List<DayGroup> dayGroups;
	private String defaultEmployee;

	/**
	 * Takes the id, default employee and properties from another route but binds them to the given
	 * version.
	 */
	public DefaultRoute(Route route, Version version) {
		this(route.getId(), route.getDefaultEmployee(), route.getProperties(), version);
	}

	public DefaultRoute(String routeId, String defaultEmployee, Map<String, String> properties, Version version) {
		super(routeId, properties, version);
		this.defaultEmployee = defaultEmployee;
	}

	@Override
	public String getName() {
		// A route with no name property shows its id instead, and toString shows the same value.
		return properties.containsKey(ROUTE_NAME_PROPERTY_ID) ? properties.get(ROUTE_NAME_PROPERTY_ID) : getId();
	}

	@Override
	public List<DayGroup> getDayGroups() {
		if (dayGroups == null) {
			dayGroups = DayGroup.decode(properties.get(ACTIVE_DAYGROUPS_PROPERTY_ID));
		}

		return dayGroups;
	}

	@Override
	public String getDefaultEmployee() {
		return defaultEmployee;
	}

	@Override
	public boolean isActive() {
		return ActiveResourceUtil.isActive(this);
	}

	@Override
	public boolean isActiveOn(LocalDate date) {
		DayOfWeek day = DayOfWeek.getDayOfWeek(date);

		// isActive runs first, so an inactive route never decodes its day groups; for a Saturday
		// the result is true only if some day group includes Saturday.
		return isActive() && getDayGroups().stream().anyMatch(dg -> dg.includes(day));
	}

	@Override
	public boolean isSuspendedOn(LocalDate date, int timeOfDay) {
		return false;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public SortedSet<ActiveResourceInactivePeriod> getInactivePeriods() {
		// A new empty set on every call.
		return new TreeSet<>();
	}

	@Override
	public Set<ResourceReference> getAssociatedEmployees() {
		return ResourceReferenceUtil.getResourceReferences(properties.get(ASSOCIATED_EMPLOYEES_PROPERTY_ID));
	}

	@Override
	public String getSourceId(Class<? extends AbstractResource> type) {
		// Only the Employee type maps to a source id; any other type gives null.
		if (Employee.class.equals(type)) {
			return getDefaultEmployee();
		} else {
			return null;
		}
	}

	@Override
	public boolean isStash() {
		// True only for the text "true" in any letter case; a missing property gives false.
		return Boolean.parseBoolean(getProperty(STASH));
	}

}
