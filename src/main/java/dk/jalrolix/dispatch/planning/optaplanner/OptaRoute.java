/*
 * Holds one employee's planned route for the Timefold solver, with the ordered visit list as its
 * list planning variable and its time frame built from sub routes cut apart by route dividers. The
 * constructor sorts both lists by time and binds each element to this route. getSubRoutes(days)
 * merges the two lists once per days value and caches the result. getFirstSubRoute,
 * getLastSubRoute, getSubRoute and getDepartureTime all read that merged list. Travel time,
 * distance and parking questions go to the transport utility unless the mode is None or an
 * endpoint is null.
 */
package dk.jalrolix.dispatch.planning.optaplanner;

import ai.timefold.solver.core.api.domain.common.PlanningId;
import ai.timefold.solver.core.api.domain.entity.PlanningEntity;
import ai.timefold.solver.core.api.domain.variable.PlanningListVariable;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.TransportMode;
import dk.jalrolix.dispatch.location.TransportUtil;
import dk.jalrolix.dispatch.qualifications.QualificationReference;
import dk.jalrolix.dispatch.time.When;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A route of an employee, made up of sub routes split by route dividers,
 * followed by a list of visits.
 */
@PlanningEntity
public class OptaRoute implements OptaStandstill {

    private static final boolean USE_DISTANCE_SERVICE = true;

    public OptaRoute() {
    }

    public OptaRoute(String id,
            String employee,
            List<OptaSubRoute> subRoutes,
            List<OptaRouteDivider> routeDividers,
            Set<QualificationReference> qualifications,
            TransportUtil transportUtil,
            int minimumPauseMinutes,
            boolean stash) {
        this.id = id;
        this.employee = employee;
        // Stream.toList gives an unmodifiable sorted copy; the caller's list keeps its order, but
        // its elements now point to this route.
        this.subRoutes = subRoutes
                .stream()
                .sorted((a, b) -> a.when().compareTo(b.when()))
                .peek(sr -> sr.setRoute(this))
                .toList();
        // id is assigned before this line because OptaRouteDivider.setRoute compares its routeId
        // with getId() and throws on a mismatch.
        this.routeDividers = routeDividers
                .stream()
                .sorted((a, b) -> a.when().compareTo(b.when()))
                .peek(sr -> sr.setRoute(this))
                .toList();
        this.qualifications = qualifications;
        this.transportUtil = transportUtil;
        this.minimumPauseMinutes = minimumPauseMinutes;
        this.stash = stash;
    }

    /**
     * Only this constructor sets locationProvider; with the other one getOptaLocation returns null
     * for every index.
     */
    public OptaRoute(String id,
            String employee,
            List<OptaSubRoute> subRoutes,
            List<OptaRouteDivider> routeDividers,
            Set<QualificationReference> qualifications,
            TransportUtil transportUtil,
            int minimumPauseMinutes,
            boolean stash,
            Function<Short, OptaLocation> locationProvider) {
        this(id, employee, subRoutes, routeDividers, qualifications, transportUtil, minimumPauseMinutes, stash);
        this.locationProvider = locationProvider;
    }

    @PlanningId
    private String id;

    private String employee;
    private List<OptaSubRoute> subRoutes;

    private List<OptaRouteDivider> routeDividers;

    /**
     * Cache keyed by days value, filled by getSubRoutes from the subRoutes and routeDividers lists
     * as they are at the first request for that key.
     */
    private Map<Long, List<OptaSubRoute>> mergedSubRoutes = new ConcurrentHashMap<>();

    private Set<QualificationReference> qualifications;

    private TransportUtil transportUtil;

    private boolean stash;
    
    /**
     * Values come from the visitRange provider in OptaSolution; allowing unassigned values lets a
     * visit stay in no route's list.
     */
    @PlanningListVariable(valueRangeProviderRefs = "visitRange", allowsUnassignedValues = true)
    private List<OptaVisit> visits = new ArrayList<>();

    /**
     * Finds the visit or sub route that a location index of a visit's arrival time stands for.
     */
    private Function<Short, OptaLocation> locationProvider;

    private int minimumPauseMinutes;

    public String getId() {
        return id;
    }

    public String getEmployee() {
        return employee;
    }

    public TransportMode getTransportMode() {
        return transportUtil.getTransportationMode();
    }
    

    public void setEmployee(String employee) {
        this.employee = employee;
    }

    /**
     * Uses days value 1, the value getDays returns; get(0) throws if merging leaves no sub route.
     */
    public OptaSubRoute getFirstSubRoute() {
        return getSubRoutes(1).get(0);
    }

    public OptaSubRoute getLastSubRoute() {
        var routes = getSubRoutes(1);
        return routes.get(routes.size() - 1);
    }

    @Override
    public Integer getDepartureTime() {
        return getFirstSubRoute().getDepartureTime();
    }

    public OptaSubRoute getSubRoute(Integer time, long days) {
        return getSubRoute(time, days, x -> true);
    }

    /**
     * A null time returns the first merged sub route without applying any filter. Otherwise it
     * returns the first one that shares days, passes include and has an arrival time at or after
     * time, else the last one. With arrival times 720 and 960, time 750 picks the second and 1000
     * falls back to the last.
     */
    public OptaSubRoute getSubRoute(Integer time, long days, Predicate<OptaSubRoute> include) {
        List<OptaSubRoute> subs = getSubRoutes(days);
        if (time == null)
            return subs.get(0);

        return subs.stream()
                .filter(w -> OptaVisit.sharesDays(days, w.getDays()))
                .filter(w -> time <= w.getArrivalTime())
                .filter(include)
                .findFirst()
                .orElse(subs.get(subs.size() - 1));
    }

    public List<OptaSubRoute> getSubRoutes() {
        return subRoutes;
    }

    public void setSubRoutes(List<OptaSubRoute> subRoutes) {
        this.subRoutes = subRoutes;
    }

    public List<OptaRouteDivider> getRouteDividers() {
        return routeDividers;
    }

    public void setRouteDividers(List<OptaRouteDivider> routeDividers) {
        this.routeDividers = routeDividers;
    }

    @Override
    public OptaVisit getNextVisit() {
        return visits.isEmpty() ? null : visits.get(0);
    }

    @Override
    public void setNextVisit(OptaVisit nextVisit) {
        // Replaces the whole visit list, so any visits after the first are dropped from this
        // route.
        setAndLinkVisits(nextVisit == null ? List.of() : List.of(nextVisit));
    }

    @Override
    public OptaRoute getRoute() {
        return this;
    }

    public OptaVisit getLastVisit() {
        return visits.isEmpty() ? null : visits.get(visits.size() - 1);
    }

    @Override
    public OptaLocation getOptaLocation(short index) {
        return locationProvider != null ? locationProvider.apply(index) : null;
    }

    /**
     * Sets the visits of the route and links each visit to the route and its neighbours, as the
     * solver's shadow variables do.
     */
    public void setAndLinkVisits(List<OptaVisit> visits) {
        // Copies the list so later changes to the caller's list do not alter the route.
        this.visits = new ArrayList<>(visits);
        OptaVisit previous = null;
        for (OptaVisit v : this.visits) {
            v.setRoute(this);
            v.setPreviousVisit(previous);
            // Clearing next first leaves the last visit with no stale link; each earlier visit
            // gets its next set on the following pass.
            v.setNextVisit(null);
            if (previous != null)
                previous.setNextVisit(v);
            previous = v;
        }
    }

    public Set<QualificationReference> getQualifications() {
        return qualifications;
    }

    @Override
    public long getDays() {
        return 1L;
    }

    public List<OptaVisit> getVisits() {
        return visits;
    }

    public void setVisits(List<OptaVisit> visits) {
        this.visits = visits;
    }

    @Override
    public String toString() {
        return "Route{" +
                "id=" + this.id +
                '}';
    }

    /**
     * With mode None no travel is modelled, so this and the two methods below return false or 0
     * without asking the transport utility; a null endpoint gives the same result.
     */
    public boolean hasParkingTime(GeoLocation from, GeoLocation to) {
        if (this.transportUtil.getTransportationMode() == TransportMode.None)
            return false;
        return from != null && to != null && this.transportUtil.hasParkingTime(from, to);
    }

    public int getTransportDistance(GeoLocation from, GeoLocation to) {
        if (this.transportUtil.getTransportationMode() == TransportMode.None)
            return 0;
        // The distance is narrowed to int by the cast.
        return from != null && to != null ? (int) this.transportUtil.getTransportDistance(from, to) : 0;
    }

    public int getTransportTime(GeoLocation from, GeoLocation to) {
        if (this.transportUtil.getTransportationMode() == TransportMode.None)
            return 0;

        return from != null && to != null ? this.transportUtil.getTransportTime(from, to) : 0;
    }

    public long getMinimumPauseMinutes() {
        return this.minimumPauseMinutes;
    }

    public boolean isStash() {
        return stash;
    }

    public List<OptaSubRoute> getSubRoutes(long days) {
        // ConcurrentHashMap.computeIfAbsent runs the merge once per key; the lambda reads the
        // captured days, which equals d.
        return mergedSubRoutes.computeIfAbsent(days, d -> mergeSubRoutesWithRouteDividers(subRoutes, routeDividers, days));
    }

    /**
     * Expects both lists in time order, as the constructor sorts them. Pieces produced by a
     * divider take the divider's days, not the sub route's.
     */
    public static List<OptaSubRoute> mergeSubRoutesWithRouteDividers(List<OptaSubRoute> subroutes,
            List<OptaRouteDivider> allDividers,
            long days) {
        // Copied into a LinkedList so iterator removal works, since toList is unmodifiable.
        List<OptaRouteDivider> dividers = new LinkedList<>(allDividers.stream().filter(d -> OptaVisit.sharesDays(d.getDays(), days)).toList());
        List<OptaSubRoute> merged = new LinkedList<>();

        for (OptaSubRoute sub : subroutes) {
            // Each sub route starts again from the first remaining divider. A divider that is not
            // removed can still cut a later sub route.
            var iter = dividers.iterator();
            // Stops once the current piece is emitted (sub set to null) or no dividers remain; a
            // divider matching no branch is skipped and stays in the list.
            while (sub != null && iter.hasNext()) {
                var divider = iter.next();
                if (divider.when().endsBefore(sub.when())) {
                    // The divider lies before this sub route and is not needed anymore
                    iter.remove();

                } else if (divider.when().startsAfter(sub.when())) {
                    /*
                     *  S
                     *      D
                     */
                    merged.add(sub);
                    // The divider is kept for later sub routes.
                    sub = null;

                } else if (sub.when().contains(divider.when())) {
                    /*
                     * SSSS
                     *  DD
                     */
                    var w1 = When.getWhen(sub.when().getFrom(), divider.when().getFrom());
                    var w2 = When.getWhen(divider.when().getTo(), sub.when().getTo());
                    var a = new OptaSubRoute(sub.getRoute(), sub.getLocationDeparture(), divider.getLocationArrival(), w1, divider.getDays());
                    var b = new OptaSubRoute(sub.getRoute(), divider.getLocationDeparture(), sub.getLocationArrival(), w2, divider.getDays());
                    if (a.when().getDuration() > 0) {
                        merged.add(a);
                    }
                    sub = b;
                    iter.remove();

                } else if (divider.when().endsWithin(sub.when())) {
                    /*
                     *    SSS
                     * DD
                     */
                    var w1 = When.getWhen(divider.when().getTo(), sub.when().getTo());
                    sub = new OptaSubRoute(sub.getRoute(), divider.getLocationDeparture(), sub.getLocationArrival(), w1, divider.getDays());
                    iter.remove();

                } else if (divider.when().startsWithin(sub.when())) {
                    /*
                     * SSS
                     *  DD
                     */
                    var w1 = When.getWhen(sub.when().getFrom(), divider.when().getFrom());
                    var w2 = When.getWhen(divider.when().getTo(), divider.when().getTo());
                    var a = new OptaSubRoute(sub.getRoute(), sub.getLocationDeparture(), divider.getLocationArrival(), w1, divider.getDays());
                    var b = new OptaSubRoute(sub.getRoute(), divider.getLocationDeparture(), sub.getLocationArrival(), w2, divider.getDays());
                    merged.add(a);
                    merged.add(b);
                    sub = null;

                }
            }

            // Whatever remains of the sub route after the last divider is emitted as is.
            if (sub != null) {
                merged.add(sub);
            }
        }
        return merged;
    }

}
