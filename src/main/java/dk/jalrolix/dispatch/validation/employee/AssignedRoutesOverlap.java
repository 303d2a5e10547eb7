package dk.jalrolix.dispatch.validation.employee;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.RouteDayRouteWhenProvider;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.time.DayGroup;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.ViolationState;
import dk.jalrolix.dispatch.validation.impl.ViolationImpl;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.LocalDate;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AssignedRoutesOverlap extends AbstractEmployeeValidator {

	protected final Logger log = Logger.getLogger(getClass().getName());

	private RouteService routeService; 
	private DayRouteService dayRouteService;
	private RouteDayRouteWhenProvider whenProvider;


	public AssignedRoutesOverlap(RouteService routeService, DayRouteService dayRouteService) {
		this.routeService = routeService;
		this.dayRouteService = dayRouteService; 
		whenProvider = new RouteDayRouteWhenProvider();
	}

	@Override
	public List<Violation> calculate(Employee e) {
		log.info("Start calculate violation for employee="+e.getId());
		// Keyed by date so each day holds at most one violation; EPOCH stands for a default-route
		// conflict that can hit any day.
		Map<LocalDate,Violation> violations = new HashMap<>();

		// First check if any conflict arrises from overlapping default employees as they can impact any day  
		List<Route> routes = routeService.getResourcesBySource(Employee.class,e.getId(),ResourceBranchFilter.trunk);
		Map<DayGroup,List<Route>> routeByDayGroup = new HashMap<>();
		// A route with several day groups is listed under each, so it is compared with every route
		// sharing any of its groups.
		routes.forEach(r -> r.getDayGroups().forEach(dg -> routeByDayGroup.computeIfAbsent(dg, x -> new LinkedList<>()).add(r)));
		routeByDayGroup.forEach((dg,list) -> {
			if(overlaps(list)) {
				// computeIfAbsent keeps a single EPOCH violation however many day groups overlap.
				violations.computeIfAbsent(LocalDate.EPOCH, d -> new ViolationImpl(SubType.Employee_AssignedOverlappingRoutes, e.getId(), d));
			} 
		});
		
		// Find all days and corresponding  any dayRoute header that is assigned to the employee
		// we do this by finding all days a route is specific assigned and subsequently deassigned, such that the underlying default gives the result
		Set<LocalDate> assignedAnyDayRoute = new HashSet<>(dayRouteService.getAssignedDaysByEmployee(e.getId(),"",LocalDate.now()));
		// Per route id, the days returned by getAssignedDaysByRoute for this employee from today
		// on; routes are skipped on these days when falling back to route defaults below.
		Map<String,Set<LocalDate>> deassignedSpecificDayRoute = routes.stream()
				.collect(Collectors.toMap(AbstractResource::getId,r-> new HashSet<>(dayRouteService.getAssignedDaysByRoute(r.getId(),e.getId(),LocalDate.now()))));

		// Union of both sets, so every day whose assignment may differ from the defaults is
		// recalculated.
		Set<LocalDate> allAssignedOrDeassignedDays = new HashSet<>(assignedAnyDayRoute);
		deassignedSpecificDayRoute.values().forEach(allAssignedOrDeassignedDays::addAll);
		
		// The toMap calls inside throw if two headers on one day share a route id.
		allAssignedOrDeassignedDays.forEach(d -> {
			// First we find all dayRouteHeaders that are specific assigned to the current employee
			Map<String,DayRouteHeader> assignedOnThisDay = 
					dayRouteService.getResourcesBySource(Employee.class,e.getId(),d,d)
					.stream().collect(Collectors.toMap(DayRouteHeader::getRouteId, Function.identity()));

			// Next we find all routes where the assigned employee is in the dayroute header's default employee list
			// dont consider any routes where a specific employee is changed from the current employee
			// also if no route specific employee is assigned the default employee of the route will count as specific to the dayRouteHeader
			// in other words elements in this list will only have effect on the overlap calculation if the current employee and route header intersects  
			assignedOnThisDay.putAll(
					routes.stream().map(AbstractResource::getId)
					.filter(r -> !assignedOnThisDay.containsKey(r)) 										// filter out all dayroute header specific assigned
					.filter(r -> !deassignedSpecificDayRoute.getOrDefault(r,Set.of()).contains(d))			// filter out all dayroutes specific deassigned the current employee
					.map(r -> dayRouteService.getDayRouteHeader(r, d))										// get dayRouteHeaders from routeIds
					.collect(Collectors.toMap(DayRouteHeader::getRouteId,Function.identity()))				// convert to routeId map  
			);

			// Now calculate if any assigned routes overlaps on the given day  
			if(overlaps(d,assignedOnThisDay.values())) {
				// put replaces any earlier entry for d; the EPOCH entry is kept separately.
				violations.put(d, new ViolationImpl(SubType.Employee_AssignedOverlappingRoutes, e.getId(), d));
			} else if (violations.containsKey(LocalDate.EPOCH)) {
				// we found a date where an violation should exists if the overlap persists in routes defaults that have no specific employees. 
				// that we do not did now imply that routes with no employee is not in conflict, 
				// it only means that we explicitly found a date where the conflict from routes without a employee can be cancelled
				violations.put(d, new ViolationImpl(SubType.Employee_AssignedOverlappingRoutes, e.getId(), d, ViolationState.Cancelled));
			}
		});

		List<Violation> list = new LinkedList<>(violations.values());
		String dateStates = list.stream().map(v -> v.getDate()+":"+v.getState()).collect(Collectors.joining(","));
		log.info(String.format("Done calculate violation for employee=%s, violations=%s", e.getId(),dateStates));
		return list;
	}



	private boolean overlaps(LocalDate d, Collection<DayRouteHeader> routes) {
		return overlaps(routes.stream().map(whenProvider::getProperty));
	}

	private boolean overlaps(Collection<Route> routes) {
		return overlaps(routes.stream().map(RouteUtil::getRouteWhen));
	}

	/**
	 * Intervals from all routes are flattened and sorted, then each is intersected only with its
	 * successor in sort order. Null lists and null entries are dropped; fewer than two intervals
	 * gives no pair and returns false.
	 */
	private boolean overlaps(Stream<List<When>> whens) {
		List<Boolean> overlaps = new LinkedList<>();
		whens.filter(Objects::nonNull)
		.flatMap(Collection::stream)
		.filter(Objects::nonNull)
		.sorted()
		.reduce((a, b) -> {
			When intersection = a.intersection(b);
			// An intersection lasting 1 or less is not counted as an overlap.
			overlaps.add(intersection != null && intersection.getDuration() > 1);
			// Returning b makes the next comparison start from the later interval, not from a
			// merged one.
			return b;
		});
		return overlaps.stream().anyMatch(b -> b);
	}


}
