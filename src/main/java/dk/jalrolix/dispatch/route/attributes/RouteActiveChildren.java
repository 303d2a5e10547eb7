/*
 * Exposes the result of RouteUtil.getActiveChildren for a route unchanged, under the id
 * activeChildren, which is used for both constructor arguments.
 */
package dk.jalrolix.dispatch.route.attributes;

import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;

public class RouteActiveChildren extends AbstractPropertyAttribute<Route>{
  private static final String ID = "activeChildren";

  public RouteActiveChildren() {
    super(ID,ID);
  }

  @Override
  public Object getAttribute(Route r) {
    return RouteUtil.getActiveChildren(r);
  }
}
