/*
 * Describes a time span on a route, with departure and arrival locations, that
 * OptaRoute.mergeSubRoutesWithRouteDividers uses to cut sub routes apart. It belongs to one route
 * through routeId, which setRoute checks. Equality and ordering rest on id, routeId and the When.
 */
package dk.jalrolix.dispatch.planning.optaplanner;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.time.When;

import java.util.Objects;

public class OptaRouteDivider implements OptaLocation, Comparable<OptaRouteDivider> {

    private String id;

    private GeoLocation departure;
    private GeoLocation arrival;
    private When when;

    private OptaRoute route;

    private String routeId;

    private Long days;

    public OptaRouteDivider(String id, String routeId, GeoLocation departure, GeoLocation arrival, When when, Long days) {
        this.id = id;
        this.routeId = routeId;
        this.departure = departure;
        this.arrival = arrival;
        this.when = when;
        this.days = days;
    }

    @Override
    public Integer getDepartureTime() {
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
        // days is unboxed here, so it must not be null.
        return this.days;
    }

    @Override
    public GeoLocation getLocationArrival() {
        return arrival;
    }

    /**
     * Returns false both for a null location and for one marked as anywhere.
     */
    public boolean hasLocationArrival() {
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
        // Keeps the divider bound only to the route its routeId names; OptaRoute's constructor
        // triggers this check.
        if (!this.routeId.equals(route.getId()))
            throw new RuntimeException("Routes should match");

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
        // Locations, days and the route reference are not part of equality, so these must agree
        // with equals.
        return Objects.hash(id, routeId, when);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        OptaRouteDivider other = (OptaRouteDivider) obj;

        return Objects.equals(id, other.id)
                && Objects.equals(routeId, other.routeId)
                && Objects.equals(when, other.when);
    }

    /**
     * Compares arrival times only, so two dividers with the same arrival time are never before
     * each other.
     */
    public boolean isBefore(OptaRouteDivider subRoute) {
        return this.getArrivalTime() < subRoute.getArrivalTime();
    }

    @Override
    public int compareTo(OptaRouteDivider o) {
        // Arrival 600 against 540 gives 60, so the later arrival sorts after; ties fall to
        // departure time, then to id.
        int diff = this.getArrivalTime() - o.getArrivalTime();
        if (diff == 0) {
            diff = this.getDepartureTime() - o.getDepartureTime();
        }
        if (diff == 0) {
            diff = this.id.compareTo(o.id);
        }
        return diff;
    }

}
