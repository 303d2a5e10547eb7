package dk.jalrolix.dispatch.sympa.impl;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFactory;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.routegroup.RouteGroup;
import dk.jalrolix.dispatch.routegroup.RouteGroupFactory;
import dk.jalrolix.dispatch.routegroup.RouteGroupService;
import dk.jalrolix.dispatch.routegroup.RouteGroupUtil;
import dk.jalrolix.dispatch.time.DayGroup;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps one route per employee (the work plan shows a row per route): an active employee gets a
 * route with the employee as default employee on every day, the employee's name and resource groups, in the
 * route groups named by the employee's "gruppe" property (a comma list, made when missing). The
 * route of an inactive or deleted employee is set inactive.
 */
public class EmployeeRouteHandler implements ResourceEventHandler<Employee> {

	private final Logger log = Logger.getLogger(getClass().getName());

	private final RouteService routeService;
	private final RouteGroupService routeGroupService;

	public EmployeeRouteHandler(EmployeeService employeeService, RouteService routeService,
			RouteGroupService routeGroupService) {
		this.routeService = routeService;
		this.routeGroupService = routeGroupService;
		employeeService.resourceUpdated().addSideEffectHandler(this);
	}

	@Override
	public void handle(Object source, VersionUpdateEvent<Employee> e) {
		Employee employee = e.getValue().getResource();
		List<Route> routes = routeService.getResourcesBySource(Employee.class, employee.getId(), ResourceBranchFilter.trunk);
		boolean active = employee.isActive() && !employee.getVersion().isDeleted();
		try {
			if (!active) {
				for (Route r : routes) {
					if (r.isActive()) {
						routeService.setResourceProperty(r.getId(), Route.PROPERTY_STATE,
								ActiveResourceUtil.getActivePropertyValue(false), getVersionModifier(r, employee));
					}
				}
				return;
			}
			Map<String, String> properties = new TreeMap<>();
			properties.put(Route.ROUTE_NAME_PROPERTY_ID, employee.getFullName());
			// A trip runs on consecutive days, weekends too: the route (and so its default
			// employee) is on every day.
			properties.put(Route.ACTIVE_DAYGROUPS_PROPERTY_ID, DayGroup.encode(DayGroup.getDayGroups()));
			ResourceGroupUtil.setGroupIds(properties, ResourceGroupUtil.getGroupIds(employee));
			RouteGroupUtil.setRouteGroupProperty(properties, getRouteGroups(employee));
			if (routes.isEmpty()) {
				Route r = RouteFactory.createRoute(employee.getId(), properties);
				routeService.setResource(r, routeService.getVersionModifierFactory().getVersionModifier(r, employee.getVersion()));
			} else {
				for (Route r : routes) {
					if (!r.isActive()) {
						ActiveResourceUtil.setActiveStateProperty(properties, true);
					}
					if (changed(r, properties)) {
						routeService.addResourceProperties(r.getId(), properties, getVersionModifier(r, employee));
					}
				}
			}
		} catch (Exception ex) {
			log.log(Level.WARNING, "Could not update route of employee=" + employee.getId(), ex);
		}
	}

	private VersionModifier getVersionModifier(Route r, Employee employee) {
		return routeService.getVersionModifierFactory().getVersionModifier(r, employee.getVersion());
	}

	private boolean changed(Route r, Map<String, String> properties) {
		return properties.entrySet().stream()
				.anyMatch(p -> !Objects.equals(Objects.toString(r.getProperty(p.getKey()), ""), Objects.toString(p.getValue(), "")));
	}

	/**
	 * The route groups named by the employee's "gruppe" property; a group not found by name is
	 * made.
	 */
	private Set<ResourceReference> getRouteGroups(Employee employee) {
		Set<ResourceReference> groups = new LinkedHashSet<>();
		String names = employee.getProperty("gruppe");
		if (names == null) {
			return groups;
		}
		for (String name : names.split(",")) {
			String n = name.trim();
			if (n.isEmpty()) {
				continue;
			}
			RouteGroup group = routeGroupService.getResources().stream()
					.filter(g -> !g.getVersion().isDeleted())
					.filter(g -> n.equals(g.getName()))
					.findFirst().orElse(null);
			if (group == null) {
				Map<String, String> properties = new TreeMap<>();
				properties.put("name", n);
				ResourceGroupUtil.setGroupIds(properties, ResourceGroupUtil.getGroupIds(employee));
				group = RouteGroupFactory.createRouteGroup(UUID.randomUUID().toString(), properties, Version.getNullVersion());
				routeGroupService.setResource(group, routeGroupService.getVersionModifierFactory().getVersionModifier(group, Version.Users.sympa));
			}
			groups.add(new ResourceReference(group.getId()));
		}
		return groups;
	}
}
