package dk.jalrolix.dispatch.routegroup;

import dk.jalrolix.dispatch.resource.ResourceService;

/**
 * Handles route group management within the system
 *
 */
public interface RouteGroupService extends ResourceService<RouteGroup> {

}
