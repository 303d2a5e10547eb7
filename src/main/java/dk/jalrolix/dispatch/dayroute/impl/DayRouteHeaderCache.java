/*
 * Caches day route headers in front of a DayRouteHeaderStorageInterface store, with
 * ResourceStorageCache doing the general caching. The constructor hooks refresh handlers onto the
 * route and employee services, so an update to either drops every cached header that refers to the
 * updated id. The two date queries go straight to the store, uncached.
 */
package dk.jalrolix.dispatch.dayroute.impl;

import dk.jalrolix.dispatch.database.ResourceStorageCache;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DayRouteHeaderCache extends ResourceStorageCache<DayRouteHeader> implements DayRouteHeaderStorageInterface {

	/**
	 * Typed handle on the same store given to super, used for the day-route-specific queries.
	 */
	private DayRouteHeaderStorageInterface myDatabase;

	public DayRouteHeaderCache(DayRouteHeaderStorageInterface database, RouteService routeService,
			ResourceService<Employee> employeeService, PropertyUtils propertyUtils) {
		super(database, propertyUtils);
		myDatabase = database;

		routeService.resourceUpdated().addCacheRefreshHandler((s, r) -> {
			// Every cached header of that route is dropped, across all dates.
			String id = r.getUpdatedId();
			// The resource corresponding to the id might have been deleted so
			// we don't update just invalidate
			cache.invalidate(drh -> Objects.equals(drh.getRouteId(), id));
		});

		employeeService.resourceUpdated().addCacheRefreshHandler((s, e) -> {
			String id = e.getUpdatedId();
			// Objects.equals also matches two nulls, so an update with a null id would drop
			// headers that have no assigned employee.
			cache.invalidate(drh -> Objects.equals(drh.getAssignedEmployeeId(), id));
		});
	}

	/**
	 * Not cached: each call reaches the store, so the result reflects its current rows.
	 */
	@Override
	public List<LocalDate> getAssignedDaysByEmployee(String employeeId, String excludedRoute, LocalDate after) {
		return myDatabase.getAssignedDaysByEmployee(employeeId, excludedRoute, after);
	}

	@Override
	public List<LocalDate> getAssignedDaysByRoute(String routeId, String excludedEmployee, LocalDate after) {
		return myDatabase.getAssignedDaysByRoute(routeId, excludedEmployee, after);
	}

	@Override
	protected Map<Class<? extends AbstractResource>, Boolean> getCacheBySources() {
		return Map.of(Route.class, false);
	}
}
