/*
 * Exposes a day route header's bookable times as text. The provider's value for the header is
 * rendered with When.whenListToString. When the provider gives null, the result is an empty string
 * rather than null.
 */
package dk.jalrolix.dispatch.dayroute.attributes;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.RouteDayRouteBookableProvider;
import dk.jalrolix.dispatch.resource.ResourceWhenAttribute;
import dk.jalrolix.dispatch.time.When;

import java.util.Optional;

public class DayRouteBookable extends ResourceWhenAttribute<DayRouteHeader> {
    public static final String DEFAULT_ID = "routeBookable";
    
    private RouteDayRouteBookableProvider provider = new RouteDayRouteBookableProvider();

    public DayRouteBookable() {
        super(DEFAULT_ID, "bookableWhen",true);
    }

    @Override
    public Object getAttribute(DayRouteHeader resource) {
        // Optional.ofNullable keeps a null from the provider away from whenListToString.
        return Optional.ofNullable(provider.getProperty(resource))
                .map(When::whenListToString)
                .orElse("");
    }

}
