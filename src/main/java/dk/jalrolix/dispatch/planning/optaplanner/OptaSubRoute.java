/*
 * Holds one time window of a route, with its departure and arrival locations and a day mask, and
 * serves as a place that visits can follow. Two sub-routes are equal when their route id and
 * window match, whatever their locations or days. The route object is attached through setRoute or
 * the second constructor. nextSubRoute needs it, since it finds this sub-route in the route's list
 * for a day mask and returns the one after it.
 */
package dk.jalrolix.dispatch.planning.optaplanner;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.time.When;

import java.util.List;
import java.util.Objects;

public class OptaSubRoute implements OptaLocation {

    private GeoLocation departure;
    private GeoLocation arrival;
    private When when;

    private OptaRoute route;
    private String routeId;

    private Long days;

    public OptaSubRoute(String routeId, GeoLocation departure, GeoLocation arrival, When when,
            Long days) {
        this.routeId = routeId;
        this.departure = departure;
        this.arrival = arrival;
        this.when = when;
        this.days = days;
    }

    public OptaSubRoute(OptaRoute route, GeoLocation departure, GeoLocation arrival, When when, Long days) {
        this(route.getId(), departure, arrival, when, days);

        this.route = route;
    }

    @Override
    public Integer getDepartureTime() {
        // Departure is the window's start and arrival is its end.
        return when.getFrom();
    }

    public int getArrivalTime() {
        return when.getTo();
    }

    public When when() {
        return when;
    }

    @Override
    public long getDays() {
        return days;
    }

    @Override
    public GeoLocation getLocationArrival() {
        return arrival;
    }

    public boolean hasLocationArrival() {
        // False for a missing location and for one that is anywhere.
        return arrival != null && !arrival.isAnywhere();
    }

    @Override
    public GeoLocation getLocationDeparture() {
        return departure;
    }

    public boolean hasLocationDeparture() {
        return departure != null && !departure.isAnywhere();
    }

    public void setRoute(OptaRoute route) {
        // Rejects a route whose id differs from the id given at construction.
        if (!routeId.equals(route.getId())) {
            throw new RuntimeException("Routes should match");
        }
        this.route = route;
    }

    public String getRouteId() {
        return routeId;
    }

    public OptaRoute getRoute() {
        return route;
    }

    @Override
    public int hashCode() {
        return Objects.hash(routeId, when);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        OptaSubRoute other = (OptaSubRoute) obj;
        return Objects.equals(routeId, other.routeId) && Objects.equals(when, other.when);
    }

    // Equal arrival times do not count as before.
    public boolean isBefore(OptaSubRoute subRoute) {
        return getArrivalTime() < subRoute.getArrivalTime();
    }

    // Return null if there is no next sub route.
    public OptaSubRoute nextSubRoute(long days) {
        List<OptaSubRoute> subs = route.getSubRoutes(days);
        // indexOf matches by equals, so any sub-route with the same route id and window counts;
        // when none is found, i is 0 and null is returned.
        int i = subs.indexOf(this) + 1;
        if (i == 0 || i == subs.size())
            return null;
        return subs.get(i);
    }
}
