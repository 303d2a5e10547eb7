/*
 * Shows the room that BookableRouteUtil finds for a route, returned unchanged; RouteName also
 * reads it to decorate service-center names.
 */
package dk.jalrolix.dispatch.route.attributes;

import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.route.BookableRouteUtil;
import dk.jalrolix.dispatch.route.Route;

public class RouteRoom extends AbstractPropertyAttribute<Route>{

  public RouteRoom() {
    super("room","room");
  }

  @Override
  public Object getAttribute(Route v) {
    return BookableRouteUtil.getRoom(v);
  }

}
