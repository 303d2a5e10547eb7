/*
 * Resolves the route named by an invoice candidate's "routeId" property through the injected route
 * provider and shows the route's name; the raw value is the id itself.
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;

import java.util.Optional;

/** 
 * Returns the name of the route of InvoiceCandidate
 */
public class InvoiceRouteName extends AbstractResourceAttribute<InvoiceCandidate> {

    private static final String ID = "routeName";
    
    private ResourceProvider<Route> routeService;
    

    public InvoiceRouteName(ResourceProvider<Route> routeService) {
        super(ID);
        this.routeService = routeService;
    }

    /**
     * @return routeId
     */
    @Override
    public Object getAttributeRaw(InvoiceCandidate ic) {
        return ic.getProperty("routeId");
    }

    @Override
    public Object getAttribute(InvoiceCandidate ic) {
        // Each step short-circuits to an empty string: a missing routeId, a provider that returns
        // null, or a route whose name is null all end in "".
        return Optional.ofNullable(ic.getProperty("routeId"))
                .map(routeService::getResource)
                .map(Route::getName)
                .orElse("");
    }
}
