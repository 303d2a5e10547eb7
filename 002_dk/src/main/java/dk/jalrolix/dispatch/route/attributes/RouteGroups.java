/*
 * Shows a route's group memberships as text. getAttribute resolves each group reference from
 * RouteGroupUtil through the route group service and joins the names, while getAttributeRaw
 * returns the stored property. The attribute is read-only.
 */
package dk.jalrolix.dispatch.route.attributes;

import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.PropertyAttributeInterface;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.routegroup.RouteGroup;
import dk.jalrolix.dispatch.routegroup.RouteGroupUtil;
import dk.jalrolix.dispatch.version.ResourceReference;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Route versions of Employee groups
 */
public class RouteGroups extends AbstractPropertyAttribute<Route> implements PropertyAttributeInterface {
  public static final String DEFAULT_ID = "groups";
  private ResourceProvider<RouteGroup> routeGroupService;

  public RouteGroups(ResourceProvider<RouteGroup> routeGroupService) {
    super(DEFAULT_ID,"groups");
    this.routeGroupService = routeGroupService;
  }

  @Override
  public Object getAttribute(Route r) {
    Set<ResourceReference> groups = RouteGroupUtil.getRouteGroups(r);
    List<String> names = new LinkedList<>();
    for(ResourceReference rr:groups){
      RouteGroup group = routeGroupService.getResource(rr.getReferenceId());
      // An unresolved group becomes "?" so the text keeps one entry per reference: references to
      // "Alpha" and to an id the service cannot find give "Alpha,?".
      names.add(group != null?group.getName():"?");
    }
    // Joined with a bare comma in the set's iteration order; an empty set yields the empty string.
    return String.join(",",names);
  }

  @Override
  public Object getAttributeRaw(Route r) {
    return r.getProperty(getPropertyId());
  }

  @Override
  public String getPropertyId() {
    return DEFAULT_ID;
  }

  @Override
  public boolean isEditable() {
    return false;
  }
}
