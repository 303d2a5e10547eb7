/*
 * Renders one activity log property that holds comma-separated composed day route ids as a list of
 * route names, so the same class serves both the "from" and "to" route columns depending on the
 * property id it is given.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public class PlanningStatDayRoutes extends AbstractResourceAttribute<ActivityLog> {
    private final String propertyId;
    private final ResourceProvider<Route> routeService;

    public PlanningStatDayRoutes(String id, String propertyId, ResourceProvider<Route> routeService) {
        super(id);
        this.propertyId = propertyId;
        this.routeService = routeService;
    }

    @Override
    public Object getAttribute(ActivityLog row) {
        String value = row.getProperty(propertyId);
        if (value != null && !value.isEmpty()) {
            // The value is a comma-separated list of composed day route ids
            return Arrays.stream(value.split(",")).map(composedId -> {
                String routeId = DayRouteHeader.getComposedIdRouteId(composedId);
                if (routeId != null && routeService != null) {
                    Route route = routeService.getResource(routeId);
                    if (route != null) {
                        return route.getName();
                    }
                }
                return composedId;
            }).filter(Objects::nonNull).distinct().collect(Collectors.joining(", "));
        }
        return "";
    }
}
