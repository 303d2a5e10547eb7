/*
 * Adapts a route provider to the generic family helper by passing its lookup by id and a function
 * that returns all routes whatever its argument.
 */
package dk.jalrolix.dispatch.route;

import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class RouteFamilyUtil extends ResourceFamilyUtil<Route> {
	
	public RouteFamilyUtil(ResourceProvider<Route> resourceService) {
		super(resourceService::getResource, p -> resourceService.getResources());
	}

}
