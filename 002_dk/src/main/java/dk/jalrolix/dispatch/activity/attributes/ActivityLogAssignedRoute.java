/*
 * Exposes the routes an activity log refers to as a display attribute with id "route". The display
 * value resolves each referenced route through the injected provider and joins the route names.
 * The raw value is the log's source id instead.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;

import java.util.Objects;
import java.util.stream.Collectors;

public class ActivityLogAssignedRoute extends AbstractResourceAttribute<ActivityLog> {
    private ResourceProvider<Route> routeService;
    public static final String DEFAULT_ID = "route";

    public ActivityLogAssignedRoute(ResourceProvider<Route> routeService){
        super(DEFAULT_ID);
        this.routeService = routeService;
    }

    @Override
    public Object getAttribute(ActivityLog al){
        // A reference whose id the provider cannot resolve gives null, and the filter drops it. A
        // log with no resolvable routes therefore yields an empty string, while two routes named A
        // and B give "A, B".
        return new ResourceReferenceUtil("route")
            .getResourceReferences(al)
            .stream()
            .map(ResourceReference::getReferenceId)
            .map(routeService::getResource)
            .filter(Objects::nonNull)
            .map(Route::getName)
            .collect(Collectors.joining(", "));
    }

    @Override
    public Object getAttributeRaw(ActivityLog r){
        return r.getSourceId();
    }
}
