/*
 * Reacts to employee updates: once an employee is inactive or deleted, its routes lose it as
 * default employee and every route drops it from the associated employees property. Each change is
 * written through the route service with a version modifier built from the route and the
 * employee's version. A failed write is logged, and the remaining routes are still handled.
 */
package dk.jalrolix.dispatch.route.rules;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFactory;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;
import dk.jalrolix.dispatch.version.VersionException;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeassignInactiveEmployeeEventRule extends AbstractResourceEventRule {

	private final Logger log = Logger.getLogger(getClass().getName());
	private final RouteService routeService;
	private final ResourceEventHandler<Employee> employeeHandler;

	public DeassignInactiveEmployeeEventRule(RouteService routeService) {
		this.routeService = routeService;
		this.employeeHandler = (source, event) -> handle(event);
	}

	@Override
	public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
		return List.of(new DefaultResourceEventRuleHandler<>(Employee.class, employeeHandler));
	}

	/**
	 * On deletion/inactivation of an employee, remove the employee as default
	 * employee and from the associated employees on routes
	 */
	private void handle(VersionUpdateEvent<Employee> event) {
		Employee e = event.getValue().getResource();

		// An employee that is active and not deleted leaves every route unchanged.
		if (!e.isActive() || e.getVersion().isDeleted()) {
			// Reset routes for which this is the default employee
			List<Route> routes = routeService.getResourcesBySource(Employee.class, e.getId(), ResourceBranchFilter.trunk);
			
			for (Route r : routes) {
				VersionModifier modifier = routeService.getVersionModifierFactory().getVersionModifier(r, e.getVersion());
				try {
					// The replacement route keeps the same id but has a null default employee and
					// an empty property map.
					Route updated = RouteFactory.createRoute(r.getId(), null, new TreeMap<>());
					routeService.setResource(updated, modifier);
				} catch (VersionException ex) {
					log.log(Level.SEVERE, "Could not reset route default employee, route= " + r.getId(), ex);
				}
			}

			// Remove the employee from routes associated employees property
			List<Route> allRoutes = routeService.getResources();
			for (Route r : allRoutes) {
				// A mutable copy of the references: removeIf returns true only when a reference to
				// this employee was found, so other routes get no update. For example, {A, B} with
				// A deactivated writes back {B}; the HashSet also merges duplicate references and
				// does not keep their original order.
				Set<ResourceReference> associated = new HashSet<>(r.getAssociatedEmployees());
				if (associated.removeIf(rr -> rr.getReferenceId().equals(e.getId()))) {
					VersionModifier modifier = routeService.getVersionModifierFactory().getVersionModifier(r, e.getVersion());
					try {
						routeService.setResourceProperty(r.getId(), "associatedEmployees",
								ResourceReferenceUtil.encodeResourceReferences(associated), modifier);
					} catch (VersionException ex) {
						log.log(Level.WARNING, "Could not remove employee from routes associated employees, route="
								+ r.getId() + ", employees=" + e.getId(), ex);
					}
				}
			}
		}
	}
}
