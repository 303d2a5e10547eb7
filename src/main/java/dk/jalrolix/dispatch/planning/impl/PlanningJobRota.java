/*
 * Binds PlanningJob to rota planning, where visits are grouped by Route. Its family helper is
 * built by RotaVisitFamilyUtil from every rota visit in the map, and isLocked treats each visit as
 * a RotaVisit.
 */
package dk.jalrolix.dispatch.planning.impl;

import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.VisitFamilyUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.route.Route;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

public class PlanningJobRota extends PlanningJob<Route, RotaVisit> {

	public PlanningJobRota(Command command, PlanningOperation operation, PlanningProfile profile,
						   Map<Route, List<RotaVisit>> visitsByRoute,
						   BiPredicate<RotaVisit, ResourceFamilyUtil<RotaVisit>> planVisit,
						   RouteWhenProvider routeWhenProvider) {
		super(command, operation, profile, visitsByRoute, planVisit, routeWhenProvider);
	}

	@Override
	protected VisitFamilyUtil<RotaVisit> getVisitFamilyUtil(Map<Route, List<RotaVisit>> visitsByRoute) {
		// Concatenates every route's list in map iteration order. For example, routes with 4 and 0
		// visits give a 4-visit list, and a visit under two routes is included twice.
		return RotaVisitFamilyUtil.byCachedVisits(visitsByRoute.values().stream().flatMap(Collection::stream).toList());
	}

}
