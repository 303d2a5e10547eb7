/*
 * Exposes a day route header's times as text. The provider's value for the header is rendered with
 * When.whenListToString, or as an empty string when the provider returns null.
 */
package dk.jalrolix.dispatch.dayroute.attributes;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.RouteDayRouteWhenProvider;
import dk.jalrolix.dispatch.resource.ResourceWhenAttribute;
import dk.jalrolix.dispatch.time.When;

import java.util.Optional;

public class DayRouteWhen extends ResourceWhenAttribute<DayRouteHeader> {
    public static final String DEFAULT_ID = "routeWhen";
    
    private RouteDayRouteWhenProvider provider = new RouteDayRouteWhenProvider();

    public DayRouteWhen() {
        super(DEFAULT_ID, "when", true);
    }

    @Override
    public Object getAttribute(DayRouteHeader resource) {
        // Optional.ofNullable keeps a null from the provider away from whenListToString.
        return Optional.ofNullable(provider.getProperty(resource))
                .map(When::whenListToString)
                .orElse("");
    }

}
