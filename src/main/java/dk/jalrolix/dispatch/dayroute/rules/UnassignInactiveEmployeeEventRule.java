/*
 * Reacts to employee updates by clearing that employee from their day routes once the employee is
 * no longer active or its version is marked deleted. The handler asks the day route service for
 * trunk day route headers sourced from the employee, starting today. It writes each one back
 * through a version modifier tied to the employee's version, so each rewrite is recorded as a side
 * effect of that update. A failure on one day route is logged and does not stop the others.
 */
package dk.jalrolix.dispatch.dayroute.rules;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderFactory;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Unassigns any scheduled employee that has been inactivated or deleted.
 *
 */
public class UnassignInactiveEmployeeEventRule extends AbstractResourceEventRule {

	private final Logger log = Logger.getLogger(getClass().getName());
	
	private final DayRouteService dayRouteService;
	
	/**
	 * Drops the event source and passes only the event on. getResourceHandlers registers this for
	 * Employee resources.
	 */
	private final ResourceEventHandler<Employee> employeeHandler = (source,event) -> handle(event);
	
	public UnassignInactiveEmployeeEventRule(DayRouteService dayRouteService) {
		this.dayRouteService = dayRouteService;
	}
	
	@Override
	public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
		return List.of(new DefaultResourceEventRuleHandler(Employee.class, employeeHandler));
	}
	
	private void handle(VersionUpdateEvent<Employee> e ) {
		Employee resource = e.getValue().getResource();
		// Either condition is enough: an active employee whose version is deleted is still
		// unassigned.
		if( !resource.isActive() || resource.getVersion().isDeleted() ) {
			dayRouteService.getResourcesBySource( Employee.class, resource.getId(), LocalDate.now(), null, ResourceBranchFilter.trunk ).forEach( dr -> resetEmployee(dr, resource.getVersion()) );
		}
	}
	
	private void resetEmployee( DayRouteHeader dr, Version sideEffectOf ) {
		try {
			// Tying the modifier to the employee's version marks the day route change as a side
			// effect of the employee update.
			VersionModifier modifier = dayRouteService.getVersionModifierFactory().getVersionModifier( dr, sideEffectOf );
			// Rebuilds the header from dr with null, false, an empty map and the null version,
			// then stores it through the modifier.
			dayRouteService.setResource(DayRouteHeaderFactory.createDayRouteHeader(dr, null, false, new TreeMap<>(), Version.getNullVersion()), modifier );
		} catch( Exception e ) {
			// Catching per route keeps the forEach in handle going, so the remaining day routes
			// are still reset.
			log.log( Level.WARNING, "Could not reset dayroute employee, id="+dr.getId(), e );
		}		
	}
}
