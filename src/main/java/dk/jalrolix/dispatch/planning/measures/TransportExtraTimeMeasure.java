/*
 * Sums, over all planned transports, how far each transport's recorded time exceeds the time
 * TransportUtil reports as needed between its two ends. Profile, routes, original and stashed
 * lists are ignored.
 */
package dk.jalrolix.dispatch.planning.measures;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.location.TransportUtil;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.transport.ServiceTransport;

import java.util.Collection;
import java.util.List;

public class TransportExtraTimeMeasure implements PlanningMeasure<DayRouteHeader, ServiceTransport>
{

    private TransportUtil transportUtil;

    public TransportExtraTimeMeasure(TransportUtil transportUtil)
    {
        this.transportUtil = transportUtil;
    }

    @Override
    public boolean enabled()
    {
        return true;
    }

    @Override
    public int calculate(PlanningProfile profile, Collection<DayRouteHeader> dayRoutes, List<ServiceTransport> originalVisits, List<ServiceTransport> plannedVisits,
            List<ServiceTransport> stashedVisits)
    {
        // sum of transport time beyond what is needed
        int waitingTime = 0;
        // An empty list gives 0.
        for (int i = 0; i < plannedVisits.size(); i++)
        {
            waitingTime += getWaitTime(plannedVisits.get(i));
        }
        return waitingTime;
    }

    private int getWaitTime(ServiceTransport from)
    {
        int inTransport = from.getTransportTime();
        int needed = transportUtil.getTransportTime(from.getFrom(), from.getTo());
        // Example: recorded 25 and needed 15 gives 10, while recorded 10 and needed 15 gives 0. A
        // transport faster than needed never lowers the total.
        return Math.max(0, inTransport - needed);
    }
}
