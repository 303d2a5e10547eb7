/*
 * Client-side proxy for routes that uses the route-specific JSON parser, declares employees as the
 * source type of routes, and exposes one server configuration flag read through a property
 * monitor.
 */
package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.smartboard.webclient.generic.GenericServiceProxy;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.RouteJSONUtil;

import java.util.Arrays;
import java.util.List;

public class RouteServiceProxy extends GenericServiceProxy<Route> implements RouteService
{
    private PropertySetValueMonitor<Boolean> filterVisitsWhenRouteInactive;

    public RouteServiceProxy(String host, PropertyService propertyService)
    {
        // The raw cast lets the route JSON util be passed where the superclass expects a typed
        // ResourceJSONUtil.
        super(host, (ResourceJSONUtil) new RouteJSONUtil());
        // Watches the boolean hideRotaVisitsOnInactiveRouteDays in the serverconfiguration
        // property set, with false as its default.
        this.filterVisitsWhenRouteInactive
                = PropertySetValueMonitor.getBooleanValueMonitor(propertyService, "serverconfiguration",
                        "hideRotaVisitsOnInactiveRouteDays", false);
    }

    @Override
    public Class<? extends AbstractResource> getResourceType()
    {
        return Route.class;
    }

    @Override
    public List<Class<? extends AbstractResource>> getSourceTypes()
    {
        return Arrays.asList(Employee.class);
    }

    public boolean hideRotaVisitsOnInactiveRouteDays()
    {
        // Asks the monitor for its value on each call rather than reading it once at construction.
        return filterVisitsWhenRouteInactive.getValue();
    }
}
