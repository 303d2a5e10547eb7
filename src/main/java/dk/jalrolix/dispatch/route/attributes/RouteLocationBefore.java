package dk.jalrolix.dispatch.route.attributes;

import dk.jalrolix.dispatch.resource.ResourceEnumAttribute;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteLocationBeforeAndAfter;

/**
 * Resource property for tracking whether a customers location should be before or after the route.
 */
public class RouteLocationBefore extends ResourceEnumAttribute<Route, RouteLocationBeforeAndAfter> {

	public static final String DEFAULT_ID = "locationBefore";
	
	public RouteLocationBefore() {
		// The attribute id "locationBefore" differs from the stored property
		// "locationBeforeRoute". This constructor makes it nullable.
		super(DEFAULT_ID, "locationBeforeRoute", RouteLocationBeforeAndAfter.class);
	}
}
