/*
 * Shows a route's bookable schedule from BookableRouteUtil in the compact week-day form of
 * HoursSchedule.
 */
package dk.jalrolix.dispatch.route.attributes;

import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.route.BookableRouteUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.HoursSchedule;

import java.util.Optional;

public class RouteBookable extends AbstractPropertyAttribute<Route>{
  public static final String DEFAULT_ID = "routeBookableSchedule";

  public RouteBookable() {
      super(DEFAULT_ID,"bookableSchedule");
  }


  @Override
  public Object getAttribute(Route r) {
      // A route without a bookable schedule, or a null compact string, yields an empty string.
      return Optional.ofNullable(BookableRouteUtil.getBookableSchedule(r))
                     .map(HoursSchedule::getCompactWeekDayString)
                     .orElse("");
  }

}
