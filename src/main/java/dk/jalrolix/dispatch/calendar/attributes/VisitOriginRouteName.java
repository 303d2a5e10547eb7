/*
 * Shows the name of the route a visit first came from, read from the originRoute property and
 * resolved through the route provider.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;

public class VisitOriginRouteName extends AbstractResourceAttribute<ServiceVisit> {

	public static final String DEFAULT_ID = "originroutename";
	private ResourceProvider<Route> routeService;

	public VisitOriginRouteName(ResourceProvider<Route> routeService) {
		super(DEFAULT_ID);
    this.routeService = routeService;
	}
	
	@Override
	public String getAttribute(ServiceVisit v) {
		String originRoute = v.getProperty("originRoute");
		// When there is no originRoute property the lookup is skipped; both that case and an
		// unknown route id give the empty string.
		Route r = originRoute != null ? routeService.getResource(originRoute) : null;
		return r != null ? r.getName() : "";
	}
	
}
