/*
 * Counts planned top-level visits that also appear among the original visits and whose start has
 * moved by more than a tolerance taken from the profile. Child visits and visits with no original
 * are left out, and the routes and stashed visits are not used.
 */
package dk.jalrolix.dispatch.planning.measures;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.impl.VisitCostFunction;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class InformNeededMeasure implements PlanningMeasure<DayRouteHeader, ServiceVisit>
{

    @Override
    public boolean enabled()
    {
        return true;
    }

    @Override
    public int calculate(PlanningProfile profile, Collection<DayRouteHeader> dayRoutes, List<ServiceVisit> originalVisits, List<ServiceVisit> plannedVisits,
            List<ServiceVisit> stashedVisits)
    {
        // The stored limit is widened by ten percent and truncated, so a limit of 30 gives 33 and
        // a visit must move by 34 or more to count. A missing setting gives 0, so any move counts.
        Integer informLimit = (int) (profile.getInteger("expectedCostNoInformLimit", 0) * 1.1);
        //Number of inform needed
        Map<String, ServiceVisit> orginalVisitsById = originalVisits.stream().collect(Collectors.toMap(v -> v.getId(), Function.identity()));

        long informNeeded = plannedVisits.stream()
                .filter(v -> !ServiceVisitFamilyUtil.isChild(v)) //remove children
                .filter(v -> orginalVisitsById.get(v.getId()) != null) // remove new visits
                .filter(v -> VisitCostFunction.minutesoff(orginalVisitsById.get(v.getId()).when(), v.when()) > informLimit) //
                .count();
        return (int) informNeeded;
    }

}
