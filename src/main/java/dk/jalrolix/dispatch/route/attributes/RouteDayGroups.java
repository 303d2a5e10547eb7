/*
 * Renders the day groups a route is active on as translated labels separated by commas.
 */
package dk.jalrolix.dispatch.route.attributes;

import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.DayGroup;

public class RouteDayGroups extends AbstractPropertyAttribute<Route> {
  public static final String DEFAULT_ID = "daygroups";

  public RouteDayGroups() {
    super(DEFAULT_ID, "ActiveOnDayGroups");
  }

  @Override
  public String getAttribute(Route r) {
    StringBuffer s = new StringBuffer();
    for (DayGroup dg : r.getDayGroups()) {
      // Key from name() with spaces removed and upper-cased: a group named Weekend gives
      // DAYGROUP_WEEKEND.
      String key = "DAYGROUP_" + (dg.name().replace(" ", "")).toUpperCase();
      s.append(translate(key)).append(", ");
    }
    // Drops the trailing ", " so "A, B, " becomes "A, B"; with no groups Math.max keeps the end at
    // 0, which gives an empty string.
    return s.substring(0, Math.max(0, s.length() - 2));
  }

}
