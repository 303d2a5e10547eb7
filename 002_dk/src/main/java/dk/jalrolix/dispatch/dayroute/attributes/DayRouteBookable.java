/*
 * Turns a day route's bookable times into display text: RouteDayRouteBookableProvider resolves the
 * list for the header, When.whenListToString formats it, and a null result gives an empty string
 * instead of null.
 */
package dk.jalrolix.dispatch.dayroute.attributes;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.RouteDayRouteBookableProvider;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.time.When;

import java.util.Optional;

public class DayRouteBookable extends AbstractPropertyAttribute<DayRouteHeader> {
    public static final String DEFAULT_ID = "routeBookable";
    private RouteDayRouteBookableProvider provider = new RouteDayRouteBookableProvider();

    public DayRouteBookable() {
        super(DEFAULT_ID, "bookableWhen");
    }

    @Override
    public Object getAttribute(DayRouteHeader dayRouteHeader) {
        return Optional.ofNullable(provider.getProperty(dayRouteHeader))
                .map(When::whenListToString)
                .orElse("");
    }

}
