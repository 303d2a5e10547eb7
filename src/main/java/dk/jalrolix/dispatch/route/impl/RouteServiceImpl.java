/*
 * Route service built on the generic resource service: activate wires in the storage, reads a
 * boolean server setting through a property monitor, and registers one pre-update rule and four
 * event rules that react to route, employee and route group changes. Updates rebuild a route from
 * an existing model with new properties and version.
 */
package dk.jalrolix.dispatch.route.impl;

import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.resource.AbstractResourceService;
import dk.jalrolix.dispatch.route.DefaultRoute;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.route.rules.DeassignInactiveEmployeeEventRule;
import dk.jalrolix.dispatch.route.rules.DeassignInactiveRouteGroupEventRule;
import dk.jalrolix.dispatch.route.rules.DeassignOverlappingEmployeeEventRule;
import dk.jalrolix.dispatch.route.rules.ForceServiceCenterTransportModePreRule;
import dk.jalrolix.dispatch.route.rules.RouteFamilyManagementEventRule;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

public class RouteServiceImpl extends AbstractResourceService<Route> implements RouteService {

	private PropertySetValueMonitor<Boolean> filterVisitsWhenRouteInactive;

	@Override
	public Route getResourceUpdateInstance(Route model, Map<String, String> properties, Version v) {
		// The id and default employee come from the model, while the passed map and version
		// replace the model's own properties and version.
		return new DefaultRoute(model.getId(), model.getDefaultEmployee(), properties, v);
	}

	@Override
	public void activate(ResourcesStorageInterface<Route> routeDatabase, PropertyService propertyService) {
		super.activate(routeDatabase, propertyService);

		// false is passed as the monitor's default value; the field stays null until activate
		// runs, so hideRotaVisitsOnInactiveRouteDays may only be called after activate.
		this.filterVisitsWhenRouteInactive = PropertySetValueMonitor.getBooleanValueMonitor(
				propertyService,
				"serverconfiguration",
				"hideRotaVisitsOnInactiveRouteDays",
				false);

		addPreUpdateRule(new ForceServiceCenterTransportModePreRule());
		addResourceEventRule(new DeassignInactiveEmployeeEventRule(this));
		addResourceEventRule(new DeassignInactiveRouteGroupEventRule(this));
		addResourceEventRule(new DeassignOverlappingEmployeeEventRule(propertyService, this));
		addResourceEventRule(new RouteFamilyManagementEventRule(this));
	}

	@Override
	public boolean hideRotaVisitsOnInactiveRouteDays() {
		return filterVisitsWhenRouteInactive.getValue();
	}
}
