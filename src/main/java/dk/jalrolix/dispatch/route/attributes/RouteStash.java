/*
 * Exposes RouteUtil.isStash for a route as a Boolean-typed attribute.
 */
package dk.jalrolix.dispatch.route.attributes;

import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;

public class RouteStash  extends AbstractPropertyAttribute<Route>{

  public RouteStash() {
    super("stash","stash");
  }

  @Override
  public Class<?> getAttributeClass() {
    // Declares the value type as Boolean, so callers of getAttributeClass see a flag rather than
    // text.
    return Boolean.class;
  }

  @Override
  public Object getAttribute(Route v) {
    return RouteUtil.isStash(v);
  }

}
