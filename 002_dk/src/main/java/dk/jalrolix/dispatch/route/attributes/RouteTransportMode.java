/*
 * Displays the route's transportationMode property through translate, or an empty string when it
 * is unset; the constructor's first argument equals DEFAULT_ID.
 */
package dk.jalrolix.dispatch.route.attributes;

import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.route.Route;

public class RouteTransportMode extends AbstractPropertyAttribute<Route>{
  public static final String DEFAULT_ID = "transportationMode";

  public RouteTransportMode() {
    super("transportationMode", "transportMode");
  }

  @Override
  public Object getAttribute(Route v) {
    String c = v.getProperty(getPropertyId());
    return c != null ? translate(c) : "";
  }

}
