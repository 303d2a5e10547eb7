package dk.jalrolix.dispatch.routegroup;

import dk.jalrolix.dispatch.MultiTenantSafe;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Property access util for routegroups.
 *
 */
public class RouteGroupUtil {

	public static final String ROUTE_GROUP_PROPERTY_SET = "routegroups";

	/**
	 * Reads the same "groups" property that getRouteGroups and setRouteGroupProperty use.
	 */
	@MultiTenantSafe
	private static ResourceReferenceUtil resourceReferenceUtil = new ResourceReferenceUtil("groups");

	/**
	 * Get routegroups of route specified using the "groups" property.
	 *
	 * @param r
	 * @return references to the routegroups of the route.
	 * @see ResourceReferenceUtil#encodeResourceReferences(Collection)
	 */
	public static Set<ResourceReference> getRouteGroups(Route r) {
		return ResourceReferenceUtil.getResourceReferences(r.getProperty("groups"));
	}

	/**
	 * Check whether the given route is included in the given routegroup.
	 *
	 * @param r
	 * @param routeGroup the routegroup to check
	 * @return
	 * @see #getRouteGroups(Route)
	 */
	public static boolean includedInGroup(Route r, RouteGroup routeGroup) {
		// Membership means the route's "groups" property references this group's id.
		return resourceReferenceUtil.hasReferences(r, routeGroup.getId());
	}

	/**
	 * Set routegroups property for the specified route. The provided routegroups are serialised using the
	 * {@link ResourceReferenceUtil#encodeResourceReferences(Collection)} method.
	 *
	 * @param properties
	 * @param groups
	 * @see ResourceReferenceUtil#encodeResourceReferences(Collection)
	 */
	public static void setRouteGroupProperty(Map<String, String> properties, Collection<ResourceReference> groups) {
		properties.put("groups", ResourceReferenceUtil.encodeResourceReferences(groups));
	}

	public static boolean isServiceCenter(RouteGroup r) {
		// A missing value, or anything other than "true" ignoring case, gives false.
		return Boolean.parseBoolean(r.getProperty("serviceCenter"));
	}

}
