/*
 * Displays the route's stored locationAfter property after passing it through translate; an unset
 * property is shown as an empty string rather than null.
 */
package dk.jalrolix.dispatch.route.attributes;

import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.route.Route;

public class RouteLocationAfter extends AbstractPropertyAttribute<Route>{
  public static final String DEFAULT_ID = "locationAfter";

  public RouteLocationAfter() {
      super(DEFAULT_ID,"locationAfterRoute");
  }

  @Override
  public Object getAttribute(Route v) {
      String property = v.getProperty(getPropertyId());
      return property != null ? translate(property) : "";
  }
}
