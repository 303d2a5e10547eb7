package dk.jalrolix.dispatch.route.attributes;

import dk.jalrolix.dispatch.resource.ResourceWhenAttribute;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.time.When;

/**
 * Attribute returning the when schedules of a route as a string.
 */
public class RouteWhen extends ResourceWhenAttribute<Route> {
	
	public static final String DEFAULT_ID = "routeWhen";

	public RouteWhen() {
		// Multiple is true because a route holds a list of schedules. getAttribute renders the
		// whole list as one string.
		super(DEFAULT_ID, "when", true);
	}
	
	@Override
	public Object getAttribute(Route r) {
		return When.whenListToString(RouteUtil.getRouteWhen(r));
	}

	
}
