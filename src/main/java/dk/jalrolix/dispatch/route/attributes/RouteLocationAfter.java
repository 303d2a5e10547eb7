package dk.jalrolix.dispatch.route.attributes;

import dk.jalrolix.dispatch.resource.ResourceEnumAttribute;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteLocationBeforeAndAfter;

/**
 * Resource property for tracking whether a customers location should be before or after the route.
 */
public class RouteLocationAfter extends ResourceEnumAttribute<Route, RouteLocationBeforeAndAfter> {

	public static final String DEFAULT_ID = "locationAfter";
	
	public RouteLocationAfter() {
		// The attribute id "locationAfter" differs from the stored property "locationAfterRoute".
		// This constructor makes it nullable.
		super(DEFAULT_ID, "locationAfterRoute", RouteLocationBeforeAndAfter.class);
	}

}
