/*
 * Counts stashed visits that are not children, so child visits never add to the count on their
 * own. Profile, routes, original and planned visits are ignored.
 */
package dk.jalrolix.dispatch.planning.measures;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.planning.PlanningProfile;

import java.util.Collection;
import java.util.List;

public class StashedMeasure implements PlanningMeasure<DayRouteHeader, ServiceVisit> {
    @Override
    public boolean enabled() {
        return true;
    }

    @Override
    public int calculate(PlanningProfile profile, Collection<DayRouteHeader> dayRoutes, List<ServiceVisit> originalVisits, List<ServiceVisit> plannedVisits, List<ServiceVisit> stashedVisits) {
        // An empty stash gives 0.
        return (int) stashedVisits.stream().filter(c -> !ServiceVisitFamilyUtil.isChild(c)).count();
    }

}
