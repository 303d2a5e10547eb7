/*
 * Gives a day route's service times as display text: RouteDayRouteWhenProvider finds the list for
 * the header, When.whenListToString formats it, and when no list is found the attribute is an
 * empty string.
 */
package dk.jalrolix.dispatch.dayroute.attributes;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.RouteDayRouteWhenProvider;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.time.When;

import java.util.Optional;

public class DayRouteWhen extends AbstractPropertyAttribute<DayRouteHeader> {
    public static final String DEFAULT_ID = "routeWhen";
    private RouteDayRouteWhenProvider provider = new RouteDayRouteWhenProvider();

    public DayRouteWhen() {
        super(DEFAULT_ID, "when");
    }

    @Override
    public Object getAttribute(DayRouteHeader dayRouteHeader) {
        return Optional.ofNullable(provider.getProperty(dayRouteHeader))
                .map(When::whenListToString)
                .orElse("");
    }
}
