/*
 * Produces a display value for a route's group memberships. The group references from
 * RouteGroupUtil are resolved through the route group provider, and their names are joined with
 * commas. The raw value is the unmodified "groups" property. The attribute is declared as a
 * multiple reference to RouteGroup and reports itself as not editable.
 */
package dk.jalrolix.dispatch.route.attributes;

import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.ResourceReferenceAttribute;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.routegroup.RouteGroup;
import dk.jalrolix.dispatch.routegroup.RouteGroupUtil;
import dk.jalrolix.dispatch.version.ResourceReference;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Attribute for return the name of the route groups a route belongs to. The name of the groups
 * are returned in a comma separated string.
 */
public class RouteGroups extends ResourceReferenceAttribute<Route, RouteGroup> {
	
	public static final String DEFAULT_ID = "groups";

	private ResourceProvider<RouteGroup> routeGroupService;
	
	public RouteGroups(ResourceProvider<RouteGroup> routeGroupService) {
		super(DEFAULT_ID, "groups", RouteGroup.class, true, true);
		this.routeGroupService = routeGroupService;
	}
	
	@Override
	public Object getAttribute(Route r) {
		Set<ResourceReference> groups = RouteGroupUtil.getRouteGroups(r);
		List<String> names = new LinkedList<String>();
		for (ResourceReference rr : groups) {
			RouteGroup group = routeGroupService.getResource(rr.getReferenceId());
			// A group the provider cannot find shows as "?", so each reference still yields one
			// entry. For example, two references with one missing group give "North,?", in the
			// set's iteration order.
			names.add(group != null ? group.getName() : "?");
		}
		return String.join(",", names);
	}

	@Override
	public Object getAttributeRaw(Route r) {
		return r.getProperty(getPropertyId());
	}

	@Override
	public String getPropertyId() {
		return "groups";
	}

	@Override
	public boolean isEditable() {
		return false;
	}

}
