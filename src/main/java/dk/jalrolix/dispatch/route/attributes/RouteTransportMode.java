/*
 * Binds the transportationMode attribute of a route to the transportMode property, which is
 * decoded as a TransportMode constant name; the attribute is nullable.
 */
package dk.jalrolix.dispatch.route.attributes;

import dk.jalrolix.dispatch.location.TransportMode;
import dk.jalrolix.dispatch.resource.ResourceEnumAttribute;
import dk.jalrolix.dispatch.route.Route;

/**
 * Resource property for mode of transportation for a route.
 */
public class RouteTransportMode extends ResourceEnumAttribute<Route, TransportMode> {

	public static final String DEFAULT_ID = "transportationMode";
	
	public RouteTransportMode() {
		super(DEFAULT_ID, "transportMode", TransportMode.class);
	}
}
