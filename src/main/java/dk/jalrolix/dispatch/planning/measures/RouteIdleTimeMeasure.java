/*
 * Sums idle time over all day routes. Planned visits are grouped per route and date, then ordered
 * by time. For each pair of neighbouring visits, the gap from one visit's end to the next one's
 * start, less the transport time before the next visit, is added when it is positive.
 */
package dk.jalrolix.dispatch.planning.measures;

import dk.jalrolix.dispatch.activity.TransportDayRouteUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.TimedResourceComparator;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class RouteIdleTimeMeasure implements PlanningMeasure<DayRouteHeader, ServiceVisit>
{

    /**
     * Used as a factory: getInstance returns a helper for one day route and its visits, which
     * supplies the transport times.
     */
    private TransportDayRouteUtil transportUtil;

    public RouteIdleTimeMeasure(TransportDayRouteUtil transportUtil)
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
        Map<String, DayRouteHeader> headers = dayRoutes.stream().collect(Collectors.toMap(AbstractResource::getId, Function.identity()));
        // The grouping key uses the same composed id that keys the headers. No planned visits
        // gives 0.
        return plannedVisits.stream()
                .collect(Collectors.groupingBy(v -> DayRouteHeader.getComposedId(v.getRouteId(), v.getDate()))).entrySet().stream()
                .map(byRoute -> {
                    // Sorting is needed because gaps are measured between neighbours in list
                    // order.
                    List<ServiceVisit> visits = TimedResourceComparator.sort(byRoute.getValue());
                    TransportDayRouteUtil transportUtil = this.transportUtil.getInstance(headers.get(byRoute.getKey()), visits);

                    int waitingTime = 0;
                    // Starts at 1 so each visit is paired with the one before it; a route with a
                    // single visit adds 0.
                    for (int i = 1; i < visits.size(); i++)
                    {
                        waitingTime += getFreeTime(visits.get(i - 1), visits.get(i), transportUtil);
                    }
                    return waitingTime;

                }).reduce(Integer::sum).orElse(0);
    }

    private static int getFreeTime(ServiceVisit from, ServiceVisit to, TransportDayRouteUtil transportUtil)
    {
        // Overlapping visits give 0 rather than a negative gap.
        int time = Math.max(0, to.when().getFrom() - from.when().getTo());

        int trans = transportUtil.getTransportTimeBefore(to.getId());

        // Example: the previous visit ends at 600, the next starts at 660 and transport before it
        // is 20, giving 60 − 20 = 40. With transport of 70 the result is clamped to 0.
        return Math.max(0, time - trans);
    }
}
