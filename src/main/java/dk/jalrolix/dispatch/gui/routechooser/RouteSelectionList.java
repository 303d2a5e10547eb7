package dk.jalrolix.dispatch.gui.routechooser;

import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.routegroup.RouteGroupUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Wrapper for List of RouteSelections, this allows the user to pick multiple
 * routegroups and single routes at the same time.
 */
public class RouteSelectionList {

	private List<RouteSelection> list;

	public RouteSelectionList(List<RouteSelection> list) {
		this.list = list;
	}

	public List<RouteSelection> getList() {
		return list;
	}

	/**
	 * Null for an empty list. A lone group with one member counts as SingleRouteWeek, and a lone
	 * parent route with children counts as RouteGroup.
	 */
	public RouteSelection.Modus getModus() {
		if (list.isEmpty()) {
			return null;
		}
		return list.size() == 1 && list.get(0).getRoutes().size() == 1 ? RouteSelection.Modus.SingleRouteWeek : RouteSelection.Modus.RouteGroup;
	}

	public String getId() {
		// The first selection's id, or "" when empty.
		return list.stream().map(RouteSelection::getId).findFirst().orElse("");
	}

	/**
	 * Returns a unique set of routes
	 *
	 * @return the ids of all routes in the selection
	 */
	public Set<String> getRoutes() {
		return list.stream().
				map(RouteSelection::getRoutes).
				flatMap(Collection::stream).
				distinct().
				collect(Collectors.toSet());
	}

	/**
	 * Returns amount of routes in the selection
	 *
	 * @return the summed route count of all selections
	 */
	public int getRouteCount() {
		// Duplicates are counted. Selections of 3 and 2 routes sharing one id give 5 here, while
		// getRoutes has 4.
		return list.stream().map(RouteSelection::getRoutes).map(Collection::size).mapToInt(Integer::intValue).sum();
	}

	/**
	 * Adds or removes the route from all the RouteSelections.
	 *
	 * @param r route updated
	 * @return true if a selection was updated.
	 */
	public boolean update(Route r) {

		boolean updated = list.stream().map(selection -> {
			return selection.updateByGroup(r);
		}).reduce(false, Boolean::logicalOr);
		return updated;

	}

	/**
	 * True also when the route references a selected group but is not yet in that group's id set.
	 */
	public boolean isIncluded(Route r) {

		boolean containsRoute = list.stream().map(RouteSelection::getRoutes).flatMap(Collection::stream).anyMatch(r.getId()::equals);

		Set<String> myGroups = RouteGroupUtil.getRouteGroups(r).stream().map(ResourceReference::getReferenceId).collect(Collectors.toSet());
		boolean containsRouteGroup = list.stream().map(RouteSelection::getRouteGroup).filter(Objects::nonNull).map(AbstractResource::getId).anyMatch(myGroups::contains);
		return containsRoute || containsRouteGroup;
	}

}
