/*
 * Builds route groups by wrapping an id, a properties map and a version in RouteGroupImpl. The
 * database and the service both create instances through this one method.
 */
package dk.jalrolix.dispatch.routegroup;

import dk.jalrolix.dispatch.routegroup.impl.RouteGroupImpl;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

/**
 * Factory for creating {@link RouteGroup} instances.
 *
 */
public class RouteGroupFactory {

	public static RouteGroup createRouteGroup(String id, Map<String, String> properties, Version version) {
		RouteGroup routeGroup = new RouteGroupImpl(id, properties, version);
		return routeGroup;
	}

}
