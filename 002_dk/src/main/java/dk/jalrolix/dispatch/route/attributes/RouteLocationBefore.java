/*
 * Displays the route's stored locationBefore property after passing it through translate; an unset
 * property is shown as an empty string, never as null.
 */
package dk.jalrolix.dispatch.route.attributes;

import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.route.Route;

public class RouteLocationBefore extends AbstractPropertyAttribute<Route>{
  public static final String DEFAULT_ID = "locationBefore";

  public RouteLocationBefore() {
      super(DEFAULT_ID,"locationBeforeRoute");
  }

  @Override
  public Object getAttribute(Route v) {
      String property = v.getProperty(getPropertyId());
      return property != null ? translate(property) : "";
  }
}
