/*
 * Watches route updates and, while the severalDayRouteAssignments feature is off, keeps one
 * employee from being default employee on two routes that share a day group. When a route gains an
 * employee or changes its days, the employee's other trunk routes are scanned. Each one that
 * shares any day group is replaced by a copy with no default employee.
 */
package dk.jalrolix.dispatch.route.rules;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFactory;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.time.DayGroup;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

/**
 * If multiple route assignments are disabled deassign an employee's overlapping routes
 */
public class DeassignOverlappingEmployeeEventRule extends AbstractResourceEventRule {

	private final ResourceEventHandler<Route> routeHandler;
	private final RouteService routeService;
	private final FeatureConfigurationMonitor severalRouteFeature;
	
	public DeassignOverlappingEmployeeEventRule(PropertyService propertyService, RouteService routeService) {
		this.routeHandler = (source, e) -> handle(e);
		this.routeService = routeService;
		
		this.severalRouteFeature = propertyService.getFeatureMonitor("severalDayRouteAssignments");
	}

	@Override
	public boolean enabled() {
		// enabled() asks the monitor each time it is called, so the rule turns off whenever the
		// feature is on.
		return !severalRouteFeature.isEnabled();
	}

	@Override
	public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
		return List.of(new DefaultResourceEventRuleHandler<>(Route.class, routeHandler));
	}

	private void handle(VersionUpdateEvent<Route> e) {		
		Route updated = e.getUpdated();
		Route prev = e.getPreviousVersion();
		
		String assignedEmployee = updated.getDefaultEmployee();

		// A null employee never starts a scan, so routes cleared below, which carry no employee,
		// cannot set off more clearing if their updates come back here. A missing previous version
		// counts as a change.
		if(assignedEmployee != null && (prev == null || RouteUtil.changedEmployee(prev, updated) || RouteUtil.changeOfDayGroups(updated, prev))) {
			/* 
			 * An assigned employee has been changed on the route or the routes days has been changed
			 */
			// Check other routes for the same employee on an overlapping day.
			
			List<DayGroup> newDayGroups = updated.getDayGroups();
			
			resetDefaultEmployee(assignedEmployee, updated.getId(), newDayGroups, updated.getVersion());
		}
	}
	
	private void resetDefaultEmployee(String employeeId, String currentRoute, List<DayGroup> newDayGroups, Version currentVersion) {
		// Get routes for this employee
		List<Route> routes = routeService.getResourcesBySource(Employee.class, employeeId, ResourceBranchFilter.trunk);
		
		// Loop over routes
		for (Route r : routes) {
			// The route just updated is skipped so that it keeps its employee.
			if (!r.getId().equals(currentRoute)) {
				List<DayGroup> routeDayGroups = r.getDayGroups();
				
				for (DayGroup dg : routeDayGroups) {
					// For example, the update gives E the days [Mon, Tue]; E's route with [Tue,
					// Wed] matches on Tue and is cleared, while one with [Sat] is kept. The break
					// limits each route to one write, and the modifier uses the triggering route's
					// version.
					if (newDayGroups.contains(dg)) {
						// Clear the default employee on this route
						VersionModifier modifier = routeService.getVersionModifierFactory().getVersionModifier(r, currentVersion);

						Route updated = RouteFactory.createRoute(r.getId(), null, new TreeMap<>());
						
						routeService.setResource(updated, modifier);

						// Break from day group loop
						break;
					}
				}
			}
		}	
	}
}
