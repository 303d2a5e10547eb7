/*
 * Shows the name of the route that a rota visit belongs to. The name is looked up through a route
 * service.
 */
package dk.jalrolix.dispatch.rota.attributes;

import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;

public class VisitRouteName extends AbstractResourceAttribute<RotaVisit> {


    /**
     * Used on every lookup, so the factory creates this attribute only when it has a non-null
     * service.
     */
    private ResourceProvider<Route> routeService;

    public VisitRouteName(String id, ResourceProvider<Route> routeService) {
        super(id);
        this.routeService = routeService;
    }

    @Override
    public String getAttribute(RotaVisit rv) {
        // Resolves the visit's route reference on each call, with no caching. An unknown route
        // gives "".
        Route r = routeService.getResource(rv.getRoute());
        return r != null ? r.getName() : "";
    }

}
