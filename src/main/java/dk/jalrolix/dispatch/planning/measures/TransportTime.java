/*
 * Computes the total transport time of a plan. Planned visits are grouped per day route, keyed by
 * route id plus date. For each group a transport helper is obtained with its header, and the
 * helpers' transport totals are added.
 */
package dk.jalrolix.dispatch.planning.measures;

import dk.jalrolix.dispatch.activity.TransportDayRouteUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class TransportTime implements PlanningMeasure<DayRouteHeader, ServiceVisit>
{

    /**
     * Used as a factory: getInstance returns a helper for one day route and its visits.
     */
    private TransportDayRouteUtil transportUtil;

    public TransportTime(TransportDayRouteUtil transportUtil)
    {
        this.transportUtil = transportUtil;
    }

    @Override
    public boolean enabled()
    {
        return true;
    }

    @Override
    public int calculate(PlanningProfile profile, Collection<DayRouteHeader> dayRoutes, List<ServiceVisit> originalVisits, List<ServiceVisit> plannedVisits,
            List<ServiceVisit> stashedVisits)
    {
        // Headers are keyed by id; duplicate ids make toMap throw.
        Map<String, DayRouteHeader> headers = dayRoutes.stream().collect(Collectors.toMap(AbstractResource::getId, Function.identity()));
        return plannedVisits.stream()
                .collect(Collectors.groupingBy(v -> DayRouteHeader.getComposedId(v.getRouteId(), v.getDate()))).entrySet().stream()
                .map(byRoute -> {
                    // The header lookup uses the same composed id as the grouping key. The group's
                    // visits are passed in list order, with no sorting here.
                    TransportDayRouteUtil transportUtil = this.transportUtil.getInstance(headers.get(byRoute.getKey()), byRoute.getValue());

                    // No planned visits gives 0.
                    return transportUtil.getTransport();
                }).reduce(Integer::sum).orElse(0);
    }
}
