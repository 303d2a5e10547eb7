package dk.jalrolix.dispatch.route.attributes;

import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.time.When;

/**
 * This gives a datetime period where a Route visit should happen on
 * a calendar-day-to-calendar-day interval
 *
 */
public class RouteWhen extends AbstractPropertyAttribute<Route>{
  public static final String DEFAULT_ID = "routeWhen";

  public RouteWhen() {
    super(DEFAULT_ID,"when");
  }

  @Override
  public Object getAttribute(Route r) {
    // The list from RouteUtil is formatted by When.whenListToString, and null or empty handling is
    // left to those two.
    return When.whenListToString(RouteUtil.getRouteWhen(r));
  }

}
