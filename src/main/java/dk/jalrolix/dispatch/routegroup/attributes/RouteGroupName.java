/*
 * Exposes a route group's "name" property as an attribute value, using the id "routeGroupName"
 * unless another id is given. A missing name yields an empty string rather than null.
 */
package dk.jalrolix.dispatch.routegroup.attributes;

import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.routegroup.RouteGroup;

/**
 * Capture name property of routegroup.
 *
 */
public class RouteGroupName extends AbstractResourceAttribute<RouteGroup> {

	public static final String DEFAULT_ID = "routeGroupName";

	public RouteGroupName() {
		this(DEFAULT_ID);
	}

	public RouteGroupName(String id) {
		super(id);
	}

	@Override
	public Object getAttribute(RouteGroup routeGroup) {
		String r = routeGroup.getProperty("name");
		return r != null ? r : "";
	}

}
