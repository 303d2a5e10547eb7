package dk.jalrolix.dispatch.routegroup;

import dk.jalrolix.dispatch.version.AbstractNamedResource;

/**
 * Grouping of routes.
 *
 */
public interface RouteGroup extends AbstractNamedResource {

}
