/*
 * Builds a route's display name: the stored name, then the room in parentheses for service-center
 * routes that have a room, "+" for a family, and " #" with the birth order for a child.
 */
package dk.jalrolix.dispatch.route.attributes;

import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFamilyUtil;
import dk.jalrolix.dispatch.route.RouteUtil;

/**
 * Name of a route.
 *
 */
public class RouteName extends AbstractResourceAttribute<Route>{
  public static final String DEFAULT_ID="routename";

  public RouteName(){
    this(DEFAULT_ID);
  }

  public RouteName(String id){
    super(id);
  }

  @Override
  public String getAttribute(Route r) {
    String name = r.getName();
    RouteRoom room = new RouteRoom();
    if(RouteUtil.isServiceCenter(r) && room.getAttribute(r) != null){
      name += " (" + room.getAttribute(r) + ")";
    }
    // The checks are independent, so every matching suffix is added: name North, room R2 and a
    // child with birth order 3 give "North (R2) #3".
    if(RouteFamilyUtil.isFamily(r)) {
      name += "+";
    }
    if(RouteFamilyUtil.isChild(r)){
      name += " #" + RouteFamilyUtil.getBirthOrder(r);
    }
    return name;
  }
}
