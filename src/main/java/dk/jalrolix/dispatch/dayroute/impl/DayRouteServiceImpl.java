package dk.jalrolix.dispatch.dayroute.impl;

import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderFactory;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.rules.UnassignInactiveEmployeeEventRule;
import dk.jalrolix.dispatch.dayroute.rules.UnassignOverlappingEmployeeEventRule;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AbstractResourceService;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFactory;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Resolves day route headers from stored assignments, falling back to a header built from the
 * route's defaults when nothing is stored for that route and date.
 */
public class DayRouteServiceImpl extends AbstractResourceService<DayRouteHeader> implements DayRouteService {
	

	protected ResourceProvider<Employee> employeeService;
	protected ResourceBySourceProvider<Route> routeService;
	protected DayRouteHeaderStorageInterface database;
	protected FeatureConfigurationMonitor severalRouteFeature;

	
	public void activate(DayRouteHeaderStorageInterface storage,
			PropertyService propertyService,
			ResourceBySourceProvider<Route> routeService,
			ResourceProvider<Employee> employeeService) {
		super.activate(storage, propertyService);
		this.routeService = routeService;
		this.employeeService = employeeService;
		this.database = storage;
		this.severalRouteFeature = propertyService.getFeatureMonitor("severalDayRouteAssignments");
		// add event rules
		addResourceEventRule(new UnassignInactiveEmployeeEventRule(this));
		// Both rules must be registered before the subclass calls getEventRules() to wire up their
		// event handlers.
		addResourceEventRule(new UnassignOverlappingEmployeeEventRule(propertyService, routeService, this));
	}

	/**
	 * Support interface where day route header ids are passed (route id + '@' + a short date string).
	 */
	@Override
	public DayRouteHeader getResource(String id, ResourceBranchFilter branch) {
		// The branch argument is ignored, because getDayRouteHeader always reads from trunk.
		String routeId = DayRouteHeader.getComposedIdRouteId(id);
		LocalDate date = DayRouteHeader.getComposedIdDate(id);
		return getDayRouteHeader(routeId, date);
	}
	
	/**
	 * Return all days an employee has been assigned.
	 * @param employeeId
	 * @param excludedRoute the route to ignore assignments for
	 * @param after date bound passed on to the storage
	 * @return list of dates as java 8 local date objects
	 */
	@Override
	public List<LocalDate> getAssignedDaysByEmployee(String employeeId, String excludedRoute, LocalDate after) {
		return database.getAssignedDaysByEmployee(employeeId, excludedRoute, after);
	}

	/**
	 * Return all days a route has been assigned.
	 * @param routeId
	 * @param excludedEmployee the employee to ignore assignments for
	 * @param after date bound passed on to the storage
	 * @return list of dates as java 8 local date objects
	 */
	@Override
	public List<LocalDate> getAssignedDaysByRoute(String routeId, String excludedEmployee, LocalDate after) {
		return database.getAssignedDaysByRoute(routeId, excludedEmployee, after);
	}

	@Override
	protected void addResourceProperties(String id, Map<String, String> propertyUpdate,
			VersionModifier vm, ResourceTransaction<DayRouteHeader> transaction) {
		DayRouteHeader drh = getResource(id, transaction);
		// A write happens only when the merged properties differ, so repeating an update adds
		// nothing to the transaction.
		if (drh != null && updateNeeded(drh, propertyUpdate)) {
			DayRouteHeader updated = getResourceUpdateInstance(drh, ResourceUtil.mergeProperties(drh.getProperties(), propertyUpdate), drh.getVersion());
			// The header may be one built from route defaults that was never stored; a null
			// version marks that case, so it is recorded as Created rather than Modified.
			transaction.add(updated, drh, vm, drh.getVersion().isNull() ? Version.State.Created : Version.State.Modified);
		}
	}

	/**
	 * Only headers stored on trunk count, so a past date with no stored header is not returned
	 * even though a stored one would report itself locked.
	 */
	@Override
	public Set<LocalDate> getLockedToCalendarDates(String routeId, LocalDate from, final LocalDate to) {

		LocalDate myFrom = from;
		
		// Every date between from and myFrom is marked as "locked to calendar".
		Set<LocalDate> dates = getRawLockedToCalendarDates(routeId, myFrom, to);
		for (LocalDate gc = from; gc.isBefore(myFrom); gc = gc.plusDays(1)) {
			dates.add(gc);
		}

		return dates;
	}
	
	
	private Set<LocalDate> getRawLockedToCalendarDates(String routed, LocalDate from, LocalDate to) {
		HashSet<LocalDate> lockedDates = new HashSet<>();
		
		// Get all db results that match
		List<DayRouteHeader> list = database.getResourcesBySource(Route.class, routed, from, to, ResourceBranchFilter.trunk);

		for (DayRouteHeader drh : list) {
			if (drh.isLockToCalendar()) {
				lockedDates.add(drh.getDate());
			}
		}

		return lockedDates;
	}

	@Override
	public DayRouteHeader getDayRouteHeader(String routeId, LocalDate date) {

		// "unplanned" is never looked up in storage or the route service; a header is built on
		// every call with no employee and an empty route property map.
		if (routeId.equals("unplanned")){
			Route r = RouteFactory.createRoute(routeId, null, Map.of());
			return DayRouteHeaderFactory.createDayRouteHeader(r, date, null, true);
		}
		
		// 1. try to find a resource in the database.
		DayRouteHeader drh = database.getResource(DayRouteHeader.getComposedId(routeId, date), ResourceBranchFilter.trunk);

		// Still null if the route itself is unknown.
		if (drh == null) {
			
			// No assignment for this dayroute. Use route to extract default values.
			Route r = routeService.getResource(routeId);

			if (r != null) {
				
				// Find default employee of route.
				String dayemployee = r.getDefaultEmployee();
				// A null or empty default employee id gives a header with no employee.
				Employee emp = (dayemployee != null && !dayemployee.equals("")) ? employeeService.getResource(dayemployee) : null;
				
				// Use default employee of route unless the route is not active on the date.
				drh = getDayRouteHeader(r, date, emp);
			} 

		} 			
		return drh;
		
	}

	@Override
	public List<DayRouteHeader> getResourcesBySource(
			Class<? extends AbstractResource> sourceType, String sourceId,
			LocalDate from, LocalDate to, ResourceBranchFilter branch) {
		// Only employee lookups are supported; any other source type gets an empty list.
		if (Employee.class.equals(sourceType)) {
			return getDayRoutesByEmployee(sourceId, from, to);
		} else {
			return new LinkedList<DayRouteHeader>();
		}
	}
	
	/**
	 * Order matters: first route defaults, then route-level overrides, then the employee's own
	 * assignments. The TreeMap keeps the flattened result sorted by date.
	 */
	private List<DayRouteHeader> getDayRoutesByEmployee(String employeeId, LocalDate from, LocalDate to) {
		Map<LocalDate, List<DayRouteHeader>> allRouteIds = new TreeMap<LocalDate, List<DayRouteHeader>>();
		Employee e = employeeService.getResource(employeeId);
		
		// Retrieve all default routes from the employee to route relation.
		List<Route> defaultRoutes = routeService.getResourcesBySource(Employee.class, employeeId);
		
		if (!defaultRoutes.isEmpty()) {
			
			// Note the (to, from) argument order, which matches the helper signatures.
			fillInDefaultRoutes(allRouteIds, e, defaultRoutes, to, from);
			
			// This depends on fillInDefaultRoutes having put a list for every date in the range;
			// otherwise the get() inside would return null.
			removeAssignmentsByRoute(allRouteIds, defaultRoutes, to, from);
			
		}
		
		// This runs even without default routes, creating date entries as needed.
		insertAssignmentsByEmployee(allRouteIds, employeeId, to, from);

		// Double bookings are only logged here, never removed from the result.
		if (!severalRouteFeature.isEnabled()){
			// report encountered double assignments if the feature is disabled
			reportDoubleBookings(allRouteIds);
		}

		return allRouteIds.values().stream()
				.flatMap(listContainer -> listContainer.stream())
				.collect(Collectors.toList());
	}

	private void fillInDefaultRoutes(Map<LocalDate, List<DayRouteHeader>> allRouteIds,
									 Employee employee,
									 List<Route> defaultRoutes,
									 LocalDate to,
									 LocalDate from) {
		// Both ends are inclusive, so Monday to Wednesday gives three keys, each possibly holding
		// an empty list. If from is after to, nothing is added.
		for (LocalDate start = from; !start.isAfter(to); start = start.plusDays(1)) {
			LocalDate d = start;
			List<DayRouteHeader> headers = defaultRoutes.stream()
					.filter(r -> r.isActiveOn(d))
					.map(r -> getDayRouteHeader(r, d, employee))
					.collect(Collectors.toList());
			allRouteIds.put(start, headers);
		}
	}

	private DayRouteHeader getDayRouteHeader(Route r, LocalDate d, Employee defaultEmployee) {
		boolean defaultInDayGroup = r.isActiveOn(d);
		// When the route is inactive on the date, the header carries no employee. Callers in
		// fillInDefaultRoutes have already filtered on isActiveOn, so there the employee is always
		// kept.
		return DayRouteHeaderFactory.createDayRouteHeader(r, d, defaultInDayGroup ? defaultEmployee : null,  true);
	}

	private void removeAssignmentsByRoute(Map<LocalDate, List<DayRouteHeader>> allRouteIds,
										  List<Route> defaultRoutes, LocalDate to, LocalDate from) {
		
		for (Route defaultRoute : defaultRoutes){
			List<DayRouteHeader> list = database.getResourcesBySource(Route.class, defaultRoute.getId(), from, to, ResourceBranchFilter.trunk);
			for (DayRouteHeader r : list) {
			
				// Stored headers on days the route is inactive are skipped, since those days hold
				// no default header for the route.
				if (defaultRoute.isActiveOn(r.getDate())) {
					LocalDate date = r.getDate();
					List<DayRouteHeader> routes = allRouteIds.get(date);

					// Matching is by header id, meaning route plus date. A non-default header
					// assigned to this employee is added back later by
					// insertAssignmentsByEmployee.
					if (!r.isAssignedEmployeeDefault()) {
						// valid non-default assignment, this employee no longer handles this route on this day.
						// NOTE: at this time it is the ROUTES that an employee has and NOT the DAYROUTES since the dayroutes
						// might not exist yet.
						routes.removeIf(current -> current.getId().equals(r.getId()));
					} else {
						// valid default assignment, use properties from dayroutes
						routes.replaceAll(current -> current.getId().equals(r.getId()) ? r : current);
					}
				}
			}
		}
	}
	
	private void insertAssignmentsByEmployee(Map<LocalDate, List<DayRouteHeader>> allRouteIds, String personId, LocalDate to, LocalDate from) {
		// 2. insert and remove route ids due to specific assignment for an employee.
		List<DayRouteHeader> assigned = database.getResourcesBySource(Employee.class, personId, from, to, ResourceBranchFilter.trunk);
		for (DayRouteHeader r : assigned) {
			LocalDate date = r.getDate();
			List<DayRouteHeader> routeIds = allRouteIds.get(date);
			if (routeIds == null) {
				routeIds = new LinkedList<DayRouteHeader>();
				allRouteIds.put(date, routeIds);
			}
			
			// replace if assignment was to the same route. Otherwise add.
			routeIds.removeIf(drh -> Objects.equals(drh.getRouteId(), r.getRouteId()));
			routeIds.add(r);
		}
	}

	private void reportDoubleBookings(Map<LocalDate, List<DayRouteHeader>> allRouteIds) {
		allRouteIds.entrySet().stream()
				.filter(e -> e.getValue().size() > 1)
				.forEach(e -> {
					String s = e.getValue().stream().map(DayRouteHeader::getRouteId).collect(Collectors.joining(", "));
					log.info("Employee assigned to more than one route on " + e.getKey() + ": " + s);
				});
	}

	@Override
	public DayRouteHeader getResourceUpdateInstance(DayRouteHeader model,Map<String, String> properties, Version v) {
		// A missing or non-"true" value counts as unlocked. Locking clears the default flag, and
		// unlocking does not bring it back once the model's flag is false.
		boolean locked = Boolean.parseBoolean(properties.get("lockedToCalendar"));
		return DayRouteHeaderFactory.createDayRouteHeader(model, model.getAssignedEmployee(), model.isAssignedEmployeeDefault() && !locked, properties, v);
	}
	
}
