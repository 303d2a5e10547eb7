/*
 * Computes a visit's arrival time by starting from the previous visit's departure, or from the
 * route's own departure when there is no previous visit, and adding the transport from the last
 * known location. If the visit, plus the trip to the current sub route's arrival location, would
 * run past that sub route's arrival time, the gap counts as idle and the calculation retries from
 * the next sub route. Idle and transport minutes are tallied along the way. The location index,
 * idle, transport and arrival are then packed into one long by OptaVisit.encodeArrivalTime.
 */
package dk.jalrolix.dispatch.planning.optaplanner;

public class ArrivalTimeUpdatingVariableListener
{
    public static long calculateArrivalTime(OptaVisit visit)
    {
        OptaVisit prev = visit.getPreviousVisit();
        Short lastLocationIndex = null;
        short transport = 0;
        short idle = 0;
        short idleForTransport = 0;
        int prevDepartureTime;
        OptaLocation lastLocation;
        if (prev != null)
        {
            // Idle from a preceding idle visit carries forward into this visit's tally.
            idle += prev.isIdleVisit() ? prev.getIdle() : 0;
            prevDepartureTime = prev.getDepartureTime();
            lastLocationIndex = prev.getGeoLocationIndex();
            // A previous visit without a geo index falls back to the route's first sub route as
            // the origin of the transport.
            lastLocation = lastLocationIndex != null ? visit.getOptaLocation(lastLocationIndex) : visit.getRoute().getFirstSubRoute();
            if (prev.isIdleVisit())
            {
                transport += prev.getTransport();
            }
        }
        else
        {
            prevDepartureTime = visit.getRoute().getDepartureTime();
            lastLocation = visit.getRoute().getFirstSubRoute();
        }
        if (visit.isIdleVisit())
        {
            idle += visit.getServiceDuration();
            idleForTransport += visit.getServiceDuration();
        }
        // The search starts in the sub route where the previous departure falls for this visit's
        // days.
        OptaSubRoute arrivalSubRoute = visit.getRoute().getSubRoute(prevDepartureTime, visit.getDays());
        // Stays -1 until a sub route accepts the visit, and that ends the loop.
        short visitArrivaltime = -1;
        do
        {
            int myTransport = visit.getTransportTimeFrom(lastLocation);
            // Idle time can absorb transport, for example transport 20 with 15 idle-for-transport
            // gives usedTransport 5.
            int usedTransport = Math.max(0, myTransport - idleForTransport);
            int myArrivaltime = prevDepartureTime + usedTransport;
            int subRouteArrivaltime = myArrivaltime + visit.getServiceDuration() + visit.getTransportTimeTo(arrivalSubRoute);
            // The last sub route, where nextSubRoute returns null, always accepts, so the loop
            // stops even when the visit overruns.
            if (subRouteArrivaltime > arrivalSubRoute.getArrivalTime() && arrivalSubRoute.nextSubRoute(visit.getDays()) != null)
            {
                int deltaIdle = arrivalSubRoute.getArrivalTime() - prevDepartureTime;
                idle += deltaIdle;
                idleForTransport += (short) deltaIdle;

                // Transport between the departure location and the next sub route's arrival location
                if (lastLocation.hasLocationDeparture() && arrivalSubRoute.hasLocationArrival())
                {
                    int t = Math.min(deltaIdle, visit.getRoute().getTransportTime(lastLocation.getLocationDeparture(), arrivalSubRoute.getLocationArrival()));
                    transport += t;
                    idleForTransport -= t;
                }

                arrivalSubRoute = arrivalSubRoute.nextSubRoute(visit.getDays());
                if (arrivalSubRoute.hasLocationDeparture())
                {
                    // A sub route with its own departure location becomes the new origin, so idle
                    // gathered earlier no longer offsets transport.
                    idleForTransport = 0;
                    lastLocation = arrivalSubRoute;
                }
                prevDepartureTime = arrivalSubRoute.getDepartureTime();
            }
            else
            {
                visitArrivaltime = (short) myArrivaltime;
                transport += myTransport;
                //We want to decrement idle to maximum usedTransport
                idle += Math.min(myTransport, usedTransport);
            }
        }
        while (visitArrivaltime == -1);
        // Idle is reported net of transport time.
        idle -= transport;

        if (visit.isGeoLocated())
        {
            // A geo-located visit becomes the last location that the next visit measures its
            // transport from.
            lastLocationIndex = visit.getLocationIndex();
        }

        return OptaVisit.encodeArrivalTime(lastLocationIndex, idle, transport, visitArrivaltime);
    }
}
