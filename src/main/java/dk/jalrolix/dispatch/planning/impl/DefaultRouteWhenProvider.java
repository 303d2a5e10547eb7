/*
 * Decides, for a route on a given day, which time windows planning may use and whether planning
 * should place work on that day route at all. Times come from the route template, the day route
 * header or the assigned employee's final worktime. A feature flag chooses whether the employee's
 * times or the route's times win. One static factory builds this default provider; the other wraps
 * a provider so that planOnDayRoute is limited to the day routes named in a planning command.
 */
package dk.jalrolix.dispatch.planning.impl;

import dk.jalrolix.dispatch.dutyroster.WorktimeFinalUtil;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.features.DecisionSupportFeature;
import dk.jalrolix.dispatch.planning.command.PlanningDayRouteCommand;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.time.When;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class DefaultRouteWhenProvider implements RouteWhenProvider {

	private final PropertySetValueMonitor<Boolean> useEmployeeWorktime;
	private final RouteService routeService;
	private final DayRouteService dayRouteHeaderService;
	private final WorktimeFinalUtil worktimeFinalUtil;

	public static RouteWhenProvider getRouteProvider(PropertyService propertyService, RouteService routeService,
			DayRouteService dayRouteHeaderService, WorktimeFinalUtil worktimeFinalUtil) {
		return new DefaultRouteWhenProvider(propertyService, routeService, dayRouteHeaderService, worktimeFinalUtil);
	}

	/**
	 * The wrapper passes planWhen straight through. With a null command, or a command naming no
	 * day routes, it also passes planOnDayRoute through; otherwise only ids in the command's set
	 * return true.
	 */
	public static RouteWhenProvider getRouteProvider(Command command, RouteWhenProvider routeWhenProvider) {
		Set<DayRouteHeaderId> dayRouteIdsToPlanOn = command != null ? PlanningDayRouteCommand.getDayRouteIdsToPlanOn(command) : Set.of();
		return new RouteWhenProvider() {

			@Override
			public List<When> planWhen(DayRouteHeaderId id) {
				return routeWhenProvider.planWhen(id);
			}

			@Override
			public boolean planOnDayRoute(DayRouteHeaderId id) {
				return dayRouteIdsToPlanOn.isEmpty() ? routeWhenProvider.planOnDayRoute(id) : dayRouteIdsToPlanOn.contains(id);
			}
		};
	}

	DefaultRouteWhenProvider(PropertyService propertyService, RouteService routeService,
			DayRouteService dayRouteHeaderService, WorktimeFinalUtil worktimeFinalUtil) {
		FeatureConfigurationMonitor featureMonitor = DecisionSupportFeature.getFeatureConfigurationMonitor(propertyService);
		// The flag defaults to true and is read through the monitor on every call, so both methods
		// follow its current value.
		this.useEmployeeWorktime = featureMonitor.getBooleanParameterMonitor("useEmployeeWorktime", true);
		this.routeService = routeService;
		this.dayRouteHeaderService = dayRouteHeaderService;
		this.worktimeFinalUtil = worktimeFinalUtil;
	}

	@Override
	public List<When> planWhen(DayRouteHeaderId id) {
		Route route = routeService.getResource(id.routeId());
		// A null date means the route template itself, so no day route header is fetched.
		if (id.date() == null) {
			return RouteUtil.getRouteWhen(route);
		} else {
			DayRouteHeader dr = dayRouteHeaderService.getDayRouteHeader(id);
			Optional<List<When>> routeWhen = Optional.ofNullable(DayRouteUtil.getRouteWhen(dr));
			// Stash routes ignore the employee and fall back to the whole day when the header has
			// no times.
			if (route.isStash()) {
				return routeWhen.orElse(List.of(When.ALL_DAY));
			} else {
				Employee employee = dr.getAssignedEmployee();
				Optional<List<When>> employeeWhen = Optional.ofNullable(employee).map(e -> worktimeFinalUtil.getFinalWorktime(e, dr.getDate()));
				// Optional.map yields empty when the final worktime is null. For example, with the
				// flag on, an employee without worktime and a header with times gives the header's
				// times. If both are missing, the result is an empty list.
				if (useEmployeeWorktime.get()) {
					return employeeWhen.or(() -> routeWhen).orElse(List.of());
				} else {
					return routeWhen.or(() -> employeeWhen).orElse(List.of());
				}
			}
		}
	}

	@Override
	public boolean planOnDayRoute(DayRouteHeaderId id) {
		Route route = routeService.getResource(id.routeId());
		if (route.isStash()) {
			return true;
		} else {
			DayRouteHeader dr = dayRouteHeaderService.getDayRouteHeader(id);
			if (useEmployeeWorktime.get()) {
				Employee employee = dr.getAssignedEmployee();
				// An employee whose final worktime is null falls through to the header check,
				// which matches the fallback in planWhen.
				return Optional.ofNullable(employee).map(e -> worktimeFinalUtil.getFinalWorktime(e, dr.getDate())).map(Objects::nonNull).orElseGet(() -> DayRouteUtil.getRouteWhen(dr) != null);
			} else {
				return DayRouteUtil.getRouteWhen(dr) != null;
			}
		}
	}

}
