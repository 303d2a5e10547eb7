/*
 * Shows the schedule from RouteUtil.getWhenSchedule in the compact week-day form of HoursSchedule.
 */
package dk.jalrolix.dispatch.route.attributes;

import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.time.HoursSchedule;

import java.util.Optional;

public class RouteSchedule extends AbstractPropertyAttribute<Route>{
  public static final String DEFAULT_ID = "schedule";

  public RouteSchedule() {
    super(DEFAULT_ID,"whenSchedule");
  }

  @Override
  public Object getAttribute(Route r) {
    // No schedule, or a null compact string, gives an empty string.
    return Optional.ofNullable(RouteUtil.getWhenSchedule(r))
                   .map(HoursSchedule::getCompactWeekDayString)
                   .orElse("");
  }

}
