/*
 * Resolves a day route's transport mode, preferring the value set on the header and falling back
 * to its route's value, then passes it through translate for display.
 */
package dk.jalrolix.dispatch.dayroute.attributes;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.route.Route;

public class DayRouteTransportMode extends AbstractPropertyAttribute<DayRouteHeader> {
    public static final String DEFAULT_ID = "transportationMode";

    public DayRouteTransportMode() {
        super(DayRouteTransportMode.DEFAULT_ID, "transportMode");
    }

    @Override
    public Object getAttribute(DayRouteHeader dayRouteHeader) {
        String property = dayRouteHeader.getProperty(getPropertyId());
        // Any header value wins, even an empty one; only a missing value triggers the route
        // lookup, and with neither an empty string is returned.
        if (property == null) {
            Route route = dayRouteHeader.getRoute();
            property = route != null ? route.getProperty(getPropertyId()) : null;
        }
        return property != null ? translate(property) : "";
    }
}
