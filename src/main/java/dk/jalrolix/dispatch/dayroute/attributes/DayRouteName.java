/*
 * Gives a day route's name by delegating to a RouteName attribute on the header's route, with an
 * empty string when the header has no route.
 */
package dk.jalrolix.dispatch.dayroute.attributes;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.attributes.RouteName;

public class DayRouteName extends AbstractResourceAttribute<DayRouteHeader> {
    private static final String ID = "routename";

    private RouteName routeName;

    public DayRouteName() {
	super(ID);
	this.routeName = new RouteName();
    }

    @Override
    public String getAttribute(DayRouteHeader v) {
	Route r = v.getRoute();
	return (r != null) ? routeName.getAttribute(r) : "";
    }

}
