/*
 * Client-side proxy for route groups that adds nothing to the generic service proxy beyond naming
 * route groups as the resource type it fetches and caches.
 */
package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.routegroup.RouteGroup;
import dk.jalrolix.dispatch.routegroup.RouteGroupService;
import dk.jalrolix.dispatch.smartboard.webclient.generic.GenericServiceProxy;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;

public class RouteGroupServiceProxy extends GenericServiceProxy<RouteGroup>  implements RouteGroupService {

    public RouteGroupServiceProxy(String host, ResourceJSONUtil<RouteGroup> util) {
        super(host, util);
    }

    @Override
    public Class<? extends AbstractResource> getResourceType() {
        return RouteGroup.class;
    }

   
}
