/*
 * Binds PlanningJob to calendar planning, where visits are grouped by day-route header. The family
 * helper comes from ServiceVisitFamilyUtil over every service visit in the map, and
 * PlanningJob.isLocked depends on that when it casts the helper.
 */
package dk.jalrolix.dispatch.planning.impl;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.VisitFamilyUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

public class PlanningJobCalendar extends PlanningJob<DayRouteHeader, ServiceVisit> {

	public PlanningJobCalendar(Command command, PlanningOperation operation, PlanningProfile profile,
							   Map<DayRouteHeader, List<ServiceVisit>> visitsByRoute,
							   BiPredicate<ServiceVisit, ResourceFamilyUtil<ServiceVisit>> planVisit,
							   RouteWhenProvider routeWhenProvider) {
		super(command, operation, profile, visitsByRoute, planVisit, routeWhenProvider);
	}

	@Override
	protected VisitFamilyUtil<ServiceVisit> getVisitFamilyUtil(Map<DayRouteHeader, List<ServiceVisit>> visitsByRoute) {
		// Flattens all per-header lists into one list. For example, two headers holding 3 and 2
		// visits give a 5-visit list. A visit listed under two headers appears twice, and an empty
		// map gives an empty list.
		return ServiceVisitFamilyUtil.byCachedVisits(visitsByRoute.values().stream().flatMap(Collection::stream).toList());
	}

}
