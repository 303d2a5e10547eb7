/*
 * A route group backed by NamedResource. When the properties hold no "name" entry, the id serves
 * as the name: for example, id "rg7" with no name gives the name "rg7".
 */
package dk.jalrolix.dispatch.routegroup.impl;

import dk.jalrolix.dispatch.routegroup.RouteGroup;
import dk.jalrolix.dispatch.version.NamedResource;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

public class RouteGroupImpl extends NamedResource implements RouteGroup {

	public RouteGroupImpl(String id, Map<String, String> properties, Version version) {
		super(id, properties.getOrDefault("name", id), properties, version);
	}

}
