/*
 * Shows the name of the route a visit is assigned to, looked up through the injected route
 * provider.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;

public class VisitRouteName extends AbstractResourceAttribute<ServiceVisit> {

	private ResourceProvider<Route> routeService;

	public VisitRouteName(ResourceProvider<Route> routeService) {
		super("routename");
		this.routeService = routeService;
	}

	@Override
	public String getAttribute(ServiceVisit v) {
		Route r = null;
		try {
			// getResource() may throw for a route id that is not a real route
			if (!"unplanned".equals(v.getRouteId())) {
				r = routeService.getResource(v.getRouteId());
			}
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		return r != null ? r.getName() : "";
	}

}
