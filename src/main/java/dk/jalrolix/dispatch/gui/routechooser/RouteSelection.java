package dk.jalrolix.dispatch.gui.routechooser;

import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFamilyUtil;
import dk.jalrolix.dispatch.routegroup.RouteGroup;
import dk.jalrolix.dispatch.routegroup.RouteGroupUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ActiveResource;
import dk.jalrolix.dispatch.version.ResourceReference;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Container class for storing, either one, a group of routes
 */
public class RouteSelection {

	private RouteGroup routeGroup;
	private String id;
	private String name;

	public enum Modus {
		RouteGroup, SingleRouteWeek;
	}
	/**
	 * Holds the single route's id or every group member's id, plus the ids of active children of
	 * any parent route added; as a set, a repeated id is kept once.
	 */
	private Set<String> routeIds = new HashSet<>();

	public RouteSelection(Route route, ResourceProvider<Route> provider) {
		this(route, route.getName(), provider);
	}

	public RouteSelection(Route route, String name, ResourceProvider<Route> routeProvider) {
		this.id = route.getId();
		this.name = name;
		addRoute(route, routeProvider);
	}

	/**
	 * A non-null routeGroup makes getModus report RouteGroup, whatever the number of routes.
	 */
	public RouteSelection(RouteGroup g, List<Route> routes, ResourceProvider<Route> routeProvider) {
		this.routeGroup = g;
		this.id = g.getId();
		this.name = g.getName();
		routes.forEach(r -> {
			addRoute(r, routeProvider);
		});
	}

	/**
	 * Only active children are added. A child that becomes active later gets in only through
	 * updateByGroup.
	 */
	private void addRoute(Route r, ResourceProvider<Route> routeProvider) {
		routeIds.add(r.getId());
		if (RouteFamilyUtil.isParent(r)) {
			routeIds.addAll(new RouteFamilyUtil(routeProvider).getChildren(r).
					stream().
					filter(ActiveResource::isActive).
					map(AbstractResource::getId).
					toList());
		}
	}

	/**
	 * Given a route, checks if this selection should change based on the
	 * routegroup selected (if any).
	 *
	 * A route is added to a routegroup if it is part of the group. A route is
	 * removed from a route group if it is not part of any selected group in this
	 * selection.
	 *
	 * @param r the route provided for the call
	 * @return true if this selection was updated, otherwise false.
	 */
	public boolean updateByGroup(Route r) {
		// In group mode, membership follows the route's current group references, so a route that
		// leaves the group is removed. The result comes from Set.add or remove, so it is true only
		// when the set changed.
		if (routeGroup != null) {
			Set<String> routeGroups = RouteGroupUtil.getRouteGroups(r).stream().map(ResourceReference::getReferenceId).collect(Collectors.toSet());
			if (routeGroups.contains(routeGroup.getId())) {
				return routeIds.add(r.getId());
			} else {
				return routeIds.remove(r.getId());
			}
		} else if (RouteFamilyUtil.isChildOf(r, id)) {
			return routeIds.add(r.getId());
		}
		return false;
	}

	public boolean contains(String routeId) {
		return routeIds.contains(routeId);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public RouteGroup getRouteGroup() {
		return routeGroup;
	}

	public Modus getModus() {
		return routeGroup != null ? Modus.RouteGroup : Modus.SingleRouteWeek;
	}

	/**
	 * Returns the live set, so changes made by callers change this selection.
	 */
	public Set<String> getRoutes() {
		return routeIds;
	}

	@Override
	public String toString() {
		return name;
	}

	public int getRouteCount() {
		return routeIds.size();
	}
}
