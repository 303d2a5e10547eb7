/*
 * Runs while the "severalDayRouteAssignments" feature is off. When a day route header is updated,
 * it keeps the employee now on that route from also sitting on other routes on the same date.
 * handle resolves the route and picks the effective employee: the route's default employee when
 * the header uses the default and the route is active that day, otherwise the explicitly assigned
 * id. resetDayRouteEmployee looks up that employee's day route headers for the date and rewrites
 * every one on another route with the assignment cleared. Each rewrite is a side effect of the
 * header's version. Exceptions are not caught here, so they reach whoever dispatched the event.
 */
package dk.jalrolix.dispatch.dayroute.rules;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderFactory;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.ResourceProviderGetResource;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class UnassignOverlappingEmployeeEventRule extends AbstractResourceEventRule {

	private final ResourceEventHandler<DayRouteHeader> routeHandler = (source, e) -> handle(e);

	private final ResourceProviderGetResource<Route> routeService;
	private final DayRouteService dayRouteService;
	private final FeatureConfigurationMonitor severalRouteFeature;

	public UnassignOverlappingEmployeeEventRule(PropertyService propertyService, ResourceProviderGetResource<Route> routeService, DayRouteService dayRouteService) {

		this.routeService = routeService;
		this.dayRouteService = dayRouteService;
		// The monitor is kept rather than its value, so enabled() sees the current feature state
		// on each call.
		this.severalRouteFeature = propertyService.getFeatureMonitor( "severalDayRouteAssignments" );
	}

	@Override
	public boolean enabled() {
		// Inverted: the rule runs only while several assignments per employee are not allowed.
		return !severalRouteFeature.isEnabled();
	}

	@Override
	public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
		return List.of(new DefaultResourceEventRuleHandler( DayRouteHeader.class, routeHandler) );
	}

	private void handle( VersionUpdateEvent<DayRouteHeader> event ) {
		final DayRouteHeader drh = event.getUpdated();
		Route r = routeService.getResource(drh.getRouteId());
		// A header whose route the service cannot return is ignored.
		if (r == null)
			return;

		String employeeId = drh.getAssignedEmployeeId();

		if (employeeId != null || drh.isAssignedEmployeeDefault()) {
			// Example: with the default flag set but the route inactive on the date, this branch
			// is skipped and only an explicit employeeId, if any, is used; if that is null too,
			// nothing is reset.
			if (r.isActiveOn( drh.getDate()) && drh.isAssignedEmployeeDefault()) {
				// Default employee
				if (r.getDefaultEmployee() != null) {
					resetDayRouteEmployee(drh.getRouteId(), drh.getDate(), r.getDefaultEmployee(), drh.getVersion());
				}
			} else if (employeeId != null) {
				resetDayRouteEmployee( drh.getRouteId(), drh.getDate(), employeeId, drh.getVersion());
			}
		}
	}

	private void resetDayRouteEmployee( String newRoute, LocalDate date, String employeeId, Version sideEffectOf ) {
		dayRouteService.getResourcesBySource( Employee.class, employeeId, date, date )
				.stream()
				.filter(drh -> !drh.getRouteId().equals(newRoute))
				.forEach( dr -> resetEmployee(dr, sideEffectOf) );
	}

	private void resetEmployee( DayRouteHeader dr, Version sideEffectOf ) {
			// No catch here, unlike the inactive-employee rule: one failing route stops the
			// remaining resets for this event.
			VersionModifier modifier = dayRouteService.getVersionModifierFactory().getVersionModifier( dr, sideEffectOf );
			dayRouteService.setResource(DayRouteHeaderFactory.createDayRouteHeader(dr, null, false, Map.of(), Version.getNullVersion()), modifier );
	}
}
