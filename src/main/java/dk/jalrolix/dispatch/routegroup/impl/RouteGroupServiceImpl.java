/*
 * A route group service built on AbstractResourceService. It declares RouteGroup as its only
 * source type. When the base service asks for an updated instance, it keeps the model's id and
 * takes the new properties and version.
 */
package dk.jalrolix.dispatch.routegroup.impl;

import dk.jalrolix.dispatch.resource.AbstractResourceService;
import dk.jalrolix.dispatch.routegroup.RouteGroup;
import dk.jalrolix.dispatch.routegroup.RouteGroupFactory;
import dk.jalrolix.dispatch.routegroup.RouteGroupService;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RouteGroupServiceImpl extends AbstractResourceService<RouteGroup> implements RouteGroupService {

	@Override
	public List<Class<? extends AbstractResource>> getSourceTypes() {
		return Arrays.asList(RouteGroup.class);
	}

	@Override
	public RouteGroup getResourceUpdateInstance(RouteGroup model, Map<String, String> properties, Version version) {
		return RouteGroupFactory.createRouteGroup(model.getId(), properties, version);
	}


}
