/*
 * Scores routing plans for the Timefold solver: defineConstraints returns the constraints, each a
 * stream over OptaVisit planning entities that is filtered down to the case it scores and then
 * penalized or rewarded on a HardSoftScore. Hard penalties cover forbidden stashing or
 * unassignment, qualification and employee mismatches, hardcoded routes moved, and related or
 * master/slave visits placed on one route. Soft terms weigh distance, transport, idle and pause
 * time, time-window misses, route and order changes, and customer pooling. Pair constraints share
 * two joins built inside precompute, timeRelationPairs and masterSlavePairs, so only the later
 * filters react to changes in the solution. calculateTimeRelationCost turns each time-relation
 * group into a soft cost in time units.
 */
package dk.jalrolix.dispatch.planning.optaplanner;

import ai.timefold.solver.core.api.score.HardSoftScore;
import ai.timefold.solver.core.api.score.Score;
import ai.timefold.solver.core.api.score.stream.Constraint;
import ai.timefold.solver.core.api.score.stream.ConstraintCollectors;
import ai.timefold.solver.core.api.score.stream.ConstraintFactory;
import ai.timefold.solver.core.api.score.stream.ConstraintProvider;
import ai.timefold.solver.core.api.score.stream.Joiners;
import ai.timefold.solver.core.api.score.stream.PrecomputeFactory;
import ai.timefold.solver.core.api.score.stream.bi.BiConstraintStream;

import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;

public class OptaConstraintProvider implements ConstraintProvider {

    /**
     * Names passed to asConstraint; they identify each constraint in score analysis, so renaming
     * one changes how its impact is reported.
     */
    public static final String FINISHED_AFTER_ROUTE_DUE_TIME = "finishedAfterRouteDueTime";
    public static final String ARRIVAL_BEFORE_READY_TIME_WITH_DEVIATION = "arrivalBeforeReadyTimeWithDeviation";
    public static final String ARRIVAL_AFTER_DUE_TIME_WITH_DEVIATION = "arrivalAfterDueTimeWithDeviation";
    public static final String ARRIVAL_BEFORE_READY_TIME = "arrivalBeforeReadyTime";
    public static final String ARRIVAL_AFTER_DUE_TIME = "arrivalAfterDueTime";
    public static final String DEVIATION_EXPECTED_TIME = "deviationExpectedTime";
    public static final String DEVIATION_EXPECTED_TIME_INFORM = "deviationExpectedTimeInform";
    public static final String LOCKED_VISIT_DEVIATION = "lockedVisitDeviation";
    public static final String TIMERELATION_COST = "timeRelationCost";
    public static final String DIFFERENT_ORDER = "differentOrder";
    public static final String DIFFERENT_ROUTE = "differentRoute";
    public static final String POOL_CUSTOMER_VISITS = "poolCustomerVisits";
    public static final String POOL_SAME_LOCATION_VISITS = "poolSameLocationVisits";
    public static final String VISIT_PROFILE_NEW_EMPLOYEE = "visitProfile";
    public static final String CUSTOMER_ON_SEVERAL_ROUTES = "sameRoute";
    public static final String CUSTOMER_ON_SEVERAL_ROUTES_ONCE = "sameRouteOnce";
    public static final String DISTANCE_FROM_LAST_VISIT_TO_ENDOFROUTE = "distanceFromLastVisitToEndOfRoute";
    public static final String DISTANCE_TO_PREVIOUS_STANDSTILL = "distanceToPreviousStandstill";
    public static final String ROUTE_QUALIFICATION = "routeQualification";
    public static final String CUSTOMER_EMPLOYEE_MISMATCH = "employeeMismatch";
    public static final String HARDCODED_ROUTE = "hardcodedRoute";
    public static final String STASH_FORBIDDEN = "stashForbidden";
    public static final String UNASSIGNED_FORBIDDEN = "unassignedForbidden";
    public static final String STASH_COST = "stashCost";
    public static final String TIMERELATION_DIFFERENT_ROUTE_COST = "timeRelationDifferentRoute";
    public static final String SLAVE_VISIT_SAME_ROUTE_COST = "slaveVisitSameRoute";
    public static final String SLAVE_VISIT_DIFFERENT_ARRIVALTIME_COST = "slaveVisitDifferentTimeCost";
    public static final String IDLE_COST = "idleCost";
    public static final String PAUSE_COST = "pauseCost";
    public static final String TRANSPORT_COST = "transportCost";
    public static final String TRANSPORT_FROM_LAST_VISIT_TO_ENDOFROUTE = "transportFromLastVisitToEndOfRoute";

    @Override
    public Constraint[] defineConstraints(ConstraintFactory factory) {
        // The score is the sum of every constraint listed here, so order has no effect, but a
        // constraint method left out of this array is never scored.
        return new Constraint[]{
                stashed(factory), stashForbidden(factory), unAssignedForbidden(factory),

                distanceToPreviousStandstill(factory),
                distanceFromLastVisitToEndOfRoute(factory),
                transportFromLastVisitToEndOfRoute(factory),

                arrivalAfterDueTimeWithDeviation(factory),
                arrivalBeforeReadyTimeWithDeviation(factory),

                arrivalAfterDueTime(factory), deviationExpectedTime(factory), deviationExpectedTimeInform(factory),
                arrivalBeforereadyTime(factory), lockedVisitDeviation(factory),
                 timeRelationCost(factory), idleCost(factory), pauseCost(factory),
                transportCost(factory),
                differentRoute(factory),

                poolCustomerVisits(factory),
                poolSameLocationVisits(factory),
                visitProfileNewEmployees(factory),
                customerOnSeveralRoutes(factory),
                customerOnSeveralRoutesOnce(factory),
                differentOrder(factory),
                routeQualification(factory),

                hardcodedRoute(factory), timeRelationDifferetRouteCost(factory),
                customerRouteMismatch(factory),

                slaveVisitsOnDifferentRoutes(factory),
                slaveVisitsDiffentTimeCost(factory),

                finishedAfterLastSubRouteDueTime(factory)
        };
    }

    /**
     * Only planned visits are checked, so a stashed visit with a qualification mismatch costs
     * nothing here; each mismatching planned visit costs one hard point.
     */
    protected Constraint routeQualification(ConstraintFactory factory) {
        return factory.forEach(OptaVisit.class)
                .filter(OptaVisit::isPlanned)
                .filter(visit -> visit.isQualificationMismatch())
                .penalize(HardSoftScore.ONE_HARD)
                .asConstraint(ROUTE_QUALIFICATION);
    }

    /**
     * A hardcoded visit costs one hard point when its current route id differs from its original
     * route; a visit with no original route is exempt.
     */
    protected Constraint hardcodedRoute(ConstraintFactory factory) {
        return factory.forEach(OptaVisit.class)
                .filter(visit -> visit.isHardcodedToRoute()
                              && visit.getOriginalRoute() != null
                              && !visit.getOriginalRoute().equals(visit.getRoute().getId()))
                .penalize(HardSoftScore.ONE_HARD)
                .asConstraint(HARDCODED_ROUTE);
    }

    /**
     * forEachIncludingUnassigned is needed because forEach skips entities whose planning variable
     * is unset, so unassigned visits would never reach the filter; idle visits may stay unassigned
     * at no cost.
     */
    protected Constraint unAssignedForbidden(ConstraintFactory factory) {
        return factory.forEachIncludingUnassigned(OptaVisit.class)
                .filter(v -> v.isUnassigned())
                .filter(v -> !v.isIdleVisit())
                .penalize(HardSoftScore.ONE_HARD)
                .asConstraint(UNASSIGNED_FORBIDDEN);
    }

    /**
     * Each visit for which rejectStash holds costs one hard point; the decision itself lives in
     * OptaVisit.
     */
    protected Constraint stashForbidden(ConstraintFactory factory) {
        return factory.forEach(OptaVisit.class)
                .filter(v -> v.rejectStash())
                .penalize(HardSoftScore.ONE_HARD)
                .asConstraint(STASH_FORBIDDEN);
    }

    /**
     * Builds every ordered pair (a, b) where a has a time relation to b and the extra condition
     * holds. forEachUnfiltered takes visits whether or not they are assigned, so callers must
     * filter on planned state afterwards. Joiners.filtering tests every pair, which is quadratic
     * in visit count.
     */
    private BiConstraintStream<OptaVisit, OptaVisit> timeRelationPairs(
            PrecomputeFactory precomputeFactory,
            BiPredicate<OptaVisit, OptaVisit> condition) {

        return precomputeFactory
                .forEachUnfiltered(OptaVisit.class)
                .join(OptaVisit.class, Joiners.filtering((a, b) ->
                        a.hasTimeRelationTo(b) && condition.test(a, b)));
    }

    /**
     * A pair whose relation requires different routes costs one hard point when both visits are
     * planned on the same route id; if either side is unplanned, the pair costs nothing here.
     */
    protected Constraint timeRelationDifferetRouteCost(ConstraintFactory factory) {
        return factory
                .precompute(f -> timeRelationPairs(f, (a, b) -> a.timeRelationImpliesDifferentRoute(b)))
                .filter((a, b) ->
                        a.isPlanned() &&
                        b.isPlanned() &&
                        a.getRoute().getId().equals(b.getRoute().getId()))
                .penalize(HardSoftScore.ONE_HARD)
                .asConstraint(TIMERELATION_DIFFERENT_ROUTE_COST);
    }


    /**
     * Pairs a master visit with the visit whose id equals its slave id; b.isSlaveVisit must also
     * hold, so an id match on a visit not marked as a slave is not paired.
     */
    private BiConstraintStream<OptaVisit, OptaVisit> masterSlavePairs(
            PrecomputeFactory precomputeFactory) {

        return precomputeFactory
                .forEachUnfiltered(OptaVisit.class)
                .join(OptaVisit.class, Joiners.filtering((a, b) ->
                        a.hasSlaveVisit() && b.isSlaveVisit() && a.getSlaveVisit().equals(b.getId())
                ));
    }

    /**
     * A master and its slave cost one hard point when both are planned on the same route id.
     */
    protected Constraint slaveVisitsOnDifferentRoutes(ConstraintFactory factory) {
        return factory
                .precompute(this::masterSlavePairs)
                .filter((a, b) ->
                        a.isPlanned() &&
                                b.isPlanned() && a.getRoute().getId().equals(b.getRoute().getId()))
                .penalize(HardSoftScore.ONE_HARD)
                .asConstraint(SLAVE_VISIT_SAME_ROUTE_COST);
    }

    /**
     * Each unplanned, non-idle visit costs its own stash weight in soft points, so a heavier
     * weight pushes the solver harder to plan that visit; a weight of 0 costs nothing.
     */
    protected Constraint stashed(ConstraintFactory factory) {
        return factory.forEach(OptaVisit.class)
                .filter(v -> !v.isPlanned())
                .filter(v -> !v.isIdleVisit())
                .penalize(HardSoftScore.ONE_SOFT, OptaVisit::getStashWeight)
                .asConstraint(STASH_COST);
    }

    /**
     * The distance is mapped to a plain number first so that zero and negative values drop out
     * before penalize; a distance of 350 costs 350 soft points.
     */
    protected Constraint distanceToPreviousStandstill(ConstraintFactory factory) {
        return factory.forEach(OptaVisit.class)
                .filter(OptaVisit::isPlanned)
                .map(visit -> visit.getDistanceFromPreviousStandstills())
                .filter(t -> t > 0)
                .penalize(HardSoftScore.ONE_SOFT, t -> t)
                .asConstraint(DISTANCE_TO_PREVIOUS_STANDSTILL);
    }

    /**
     * Only the last planned visit of a route carries the trip to the route end, so this is counted
     * once per route.
     */
    protected Constraint distanceFromLastVisitToEndOfRoute(ConstraintFactory factory) {
        return factory.forEach(OptaVisit.class)
                .filter(OptaVisit::isPlanned)
                .filter(OptaVisit::isLast)
                .penalize(HardSoftScore.ONE_SOFT, OptaVisit::getDistancesToEndOfRoute)
                .asConstraint(DISTANCE_FROM_LAST_VISIT_TO_ENDOFROUTE);
    }

    /**
     * Selects last visits with isOnRoute rather than isPlanned; each adds its end-of-route
     * transport value as a soft penalty.
     */
    protected Constraint transportFromLastVisitToEndOfRoute(ConstraintFactory factory) {
        return factory.forEach(OptaVisit.class)
                .filter(OptaVisit::isOnRoute)
                .filter(OptaVisit::isLast)
                .penalize(HardSoftScore.ONE_SOFT, OptaVisit::getTransportsAtEndOfRoute)
                .asConstraint(TRANSPORT_FROM_LAST_VISIT_TO_ENDOFROUTE);
    }

    /**
     * A visit with no original route maps to true and so is not penalized. Otherwise, original
     * "R1" and current "R2" give equals false, which the negation turns into one soft point.
     */
    protected Constraint differentRoute(ConstraintFactory factory) {
        return factory.forEach(OptaVisit.class)
                .filter(visit -> !Optional.ofNullable(visit.getOriginalRoute())
                        .map(visit.getRoute().getId()::equals).orElse(true)
                )
                .penalize(HardSoftScore.ONE_SOFT)
                .asConstraint(DIFFERENT_ROUTE);
    }

    /**
     * Rewards one soft point for each planned customer visit whose next customer is the same
     * customer id, which pulls a customer's visits into a row; a null next customer yields false.
     */
    protected Constraint poolCustomerVisits(ConstraintFactory factory) {
        return factory.forEach(OptaVisit.class)
                .filter(OptaVisit::isPlanned)
                .filter(OptaVisit::isCustomerVisit)
                .filter(visit -> Optional.ofNullable(visit.getNextCustomer())
                        .map(visit.getCustomerId()::equals)
                        .orElse(false))
                .reward(HardSoftScore.ONE_SOFT)
                .asConstraint(POOL_CUSTOMER_VISITS);
    }

    /**
     * The isPresent filter checks that the last geolocated standstill and its departure location
     * exist before sameLocation is called. A visit then earns one soft point when it is at the
     * place the previous geolocated stop departed from.
     */
    protected Constraint poolSameLocationVisits(ConstraintFactory factory) {
        return factory.forEach(OptaVisit.class)
                .filter(OptaVisit::isPlanned)
                .filter(OptaVisit::isGeoLocated)
                .filter(visit -> Optional.ofNullable(visit.getLastGeoLocatedStandStill())
                        .map(OptaLocation::getLocationDeparture)
                        .isPresent())
                .filter(visit -> visit.getLocation().sameLocation(
                        visit.getLastGeoLocatedStandStill().getLocationDeparture()))
                .reward(HardSoftScore.ONE_SOFT)
                .asConstraint(POOL_SAME_LOCATION_VISITS);
    }

    /**
     * Groups customer visits that have a new employee by customer and penalizes the number of
     * distinct new employees: new employees A, A and B on one customer cost 2. Planned state is
     * not checked.
     */
    protected Constraint visitProfileNewEmployees(ConstraintFactory factory) {
        return factory.forEach(OptaVisit.class)
                .filter(OptaVisit::isCustomerVisit)
                .filter(v -> v.getNewEmployee() != null)
                .groupBy(OptaVisit::getCustomerId, ConstraintCollectors.countDistinct(OptaVisit::getNewEmployee))
                .filter((customer, count) -> count > 0)
                .penalize(HardSoftScore.ONE_SOFT, (customer, count) -> count)
                .asConstraint(VISIT_PROFILE_NEW_EMPLOYEE);
    }

    /**
     * Each customer visit whose employee match is not allowed costs one hard point; this filter
     * does not check planned state.
     */
    protected Constraint customerRouteMismatch(ConstraintFactory factory) {
        return factory.forEach(OptaVisit.class)
                .filter(OptaVisit::isCustomerVisit)
                .filter(visit -> !visit.isEmployeeMatchAllowed())
                .penalize(HardSoftScore.ONE_HARD)
                .asConstraint(CUSTOMER_EMPLOYEE_MISMATCH);
    }

    /**
     * Costs one soft point per extra route, however many visits: a customer spread over 3 routes
     * costs 2.
     */
    protected Constraint customerOnSeveralRoutesOnce(ConstraintFactory factory) {
        return factory.forEach(OptaVisit.class)
                .filter(OptaVisit::isCustomerVisit)
                .filter(OptaVisit::isPlanned)
                .groupBy(OptaVisit::getCustomerId, ConstraintCollectors.countDistinct(ov -> ov.getRoute().getId()))
                .filter((customer, count) -> count > 1)
                .penalize(HardSoftScore.ONE_SOFT, (customer, count) -> count - 1L)
                .asConstraint(CUSTOMER_ON_SEVERAL_ROUTES_ONCE);
    }

    /**
     * Scales the extra-route count by the customer's planned visit count: 5 visits over 3 routes
     * give (3 - 1) * 5 = 10 soft points. Customers with many visits therefore weigh more here than
     * in customerOnSeveralRoutesOnce.
     */
    protected Constraint customerOnSeveralRoutes(ConstraintFactory factory) {
        return factory.forEach(OptaVisit.class)
                .filter(ov -> ov.isCustomerVisit() && ov.isPlanned())
                .groupBy(OptaVisit::getCustomerId,
                        ConstraintCollectors.countDistinct(ov -> ov.getRoute().getId()),
                        ConstraintCollectors.count())
                .filter((customer, routeCount, visitCount) -> routeCount > 1)
                .penalize(HardSoftScore.ONE_SOFT, (customer, routeCount, visitCount) -> (routeCount - 1) * visitCount)
                .asConstraint(CUSTOMER_ON_SEVERAL_ROUTES);
    }

    /**
     * A planned visit costs one soft point when it has a successor whose id differs from its
     * original next. Having no successor, or no original next, costs nothing.
     */
    protected Constraint differentOrder(ConstraintFactory factory) {
        return factory.forEach(OptaVisit.class)
                .filter(OptaVisit::isPlanned)
                .filter(visit -> visit.getNextVisit() != null &&
                        !Optional.ofNullable(visit.getOriginalNext())
                                .map(visit.getNextVisit().getId()::equals).orElse(true)
                )
                .penalize(HardSoftScore.ONE_SOFT)
                .asConstraint(DIFFERENT_ORDER);
    }

    /**
     * Locked visits are skipped; each unit after the due time costs one soft point.
     */
    protected Constraint arrivalAfterDueTime(ConstraintFactory factory) {
        return factory.forEach(OptaVisit.class)
                .filter(OptaVisit::isPlanned)
                .filter(v -> !v.isLocked())
                .filter(visit -> visit.getAfterDueTime() > 0)
                .penalize(HardSoftScore.ONE_SOFT, visit -> visit.getAfterDueTime())
                .asConstraint(ARRIVAL_AFTER_DUE_TIME);
    }

    /**
     * Locked visits are skipped here and are scored by lockedVisitDeviation instead.
     */
    protected Constraint arrivalBeforereadyTime(ConstraintFactory factory) {
        return factory.forEach(OptaVisit.class)
                .filter(OptaVisit::isPlanned)
                .filter(v -> !v.isLocked())
                .filter(visit -> visit.getBeforeReadyTime() > 0)
                .penalize(HardSoftScore.ONE_SOFT, visit -> visit.getBeforeReadyTime())
                .asConstraint(ARRIVAL_BEFORE_READY_TIME);
    }

    /**
     * The absolute difference counts early and late alike: arrival 480 against expected 500 costs
     * 20, and so does 520. No filter for zero is needed because 0 adds nothing.
     */
    protected Constraint deviationExpectedTime(ConstraintFactory factory) {
        return factory.forEach(OptaVisit.class)
                .filter(OptaVisit::isPlanned)
                .filter(v -> !v.isLocked())
                .penalize(HardSoftScore.ONE_SOFT,
                        visit -> Math.abs(visit.getArrivalTime() - visit.getExpectedTime()))
                .asConstraint(DEVIATION_EXPECTED_TIME);
    }

    /**
     * Penalize when the informed time window is not respected.
     */
    protected Constraint deviationExpectedTimeInform(ConstraintFactory factory) {
        // A flat single point whether the window is missed by one unit or by many; an arrival
        // equal to either bound counts as inside.
        return factory.forEach(OptaVisit.class)
                .filter(OptaVisit::isPlanned)
                .filter(v -> !v.isLocked())
                .filter(visit -> visit.getArrivalTime() < visit.getExpectedFromTime() ||
                        (visit.getExpectedToTime() < visit.getArrivalTime()))
                .penalize(HardSoftScore.ONE_SOFT)
                .asConstraint(DEVIATION_EXPECTED_TIME_INFORM);
    }

    /**
     * Penalize locked visits by how much they arrive before their ready time.
     */
    protected Constraint lockedVisitDeviation(ConstraintFactory factory) {
        return factory.forEach(OptaVisit.class)
                .filter(OptaVisit::isPlanned)
                .filter(OptaVisit::isLocked)
                .penalize(HardSoftScore.ONE_SOFT, visit -> visit.getBeforeReadyTime())
                .asConstraint(LOCKED_VISIT_DEVIATION);
    }

    /**
     * Penalize when a group of related visits violates its time relation.
     */
    protected Constraint timeRelationCost(ConstraintFactory factory) {
        // Groups all related pairs by group id and collects the first visit of each pair, so a
        // visit that appears in several pairs repeats in the list. A group is scored only when
        // every listed visit is planned, so a partly planned group costs nothing here.
        return factory
                .precompute(f -> timeRelationPairs(f, (a, b) -> true)
                        .groupBy((a, b) -> a.getTimeRelationGroup(b), ConstraintCollectors.toList((a, b) -> a)))
                .filter((x, l) -> l.stream().allMatch(OptaVisit::isPlanned))
                .penalize(HardSoftScore.ONE_SOFT, (id,l) -> calculateTimeRelationCost(id,l))
                .asConstraint(TIMERELATION_COST);
    }

    /**
     * Demanders are the visits carrying a constraint for this group; distinct removes the repeats
     * that come from the pair list.
     */
    protected long calculateTimeRelationCost( String timeRelationGroupId, List<OptaVisit> l) {
        List<OptaVisit> demanders = l
                .stream()
                .filter(v -> v.getTimeRelationConstraint(timeRelationGroupId) != null)
                .distinct()
                .toList();

        // A group without demanders costs zero, and the get(0) below would otherwise fail.
        if (demanders.isEmpty()) {
            return 0;
        }

        // Keys each visit by the id its relation points to; the merge function keeps the first
        // visit for a repeated key, so duplicates from the pair list do not throw
        // IllegalStateException.
        Map<String, OptaVisit> fulfillers = l
                .stream()
                .collect(Collectors.toMap(
                        ov -> ov.getTimeRelationVisit(timeRelationGroupId),
                        Function.identity(),
                        (a,b)->a));

        // The first demander's constraint is applied to every demander in the group.
        TimeRelationConstraint constraint =
                demanders
                        .get(0)
                        .getTimeRelationConstraint(timeRelationGroupId);

        // Averages the demanders' arrival times when the constraint is relative to Start, and
        // their departure times otherwise, using integer division: arrivals 100 and 111 give 211 /
        // 2 = 105.
        long jointDemanderTime = demanders
                .stream()
                .map(v -> constraint.getRelativeTo() == TimeRelationConstraint.RelativeTo.Start ?
                        v.getArrivalTime() : v.getDepartureTime())
                .reduce(Integer::sum)
                .orElse(0) / demanders.size();

        // Each demander looks up the fulfiller keyed by its own id, and demanders without one are
        // skipped. The fulfiller's arrival is used when the required state is Initiated, and its
        // departure otherwise.
        long cost =
                demanders
                        .stream()
                        .map(v -> fulfillers.get(v.getId()))
                        .filter(Objects::nonNull)
                        .map(v -> constraint.getRequiredState() == TimeRelationConstraint.RequiredState.Initiated ?
                                v.getArrivalTime() : v.getDepartureTime())
                        .map(fulfillerTime -> {
                            // With a joint time of 105, earliest 10 and latest 30, a fulfiller at
                            // 100 gives early 15 and late -35, for a cost of 15; a fulfiller at
                            // 150 gives early -35 and late 15, also 15.
                            long early = Optional
                                    .ofNullable(constraint.getEarliest())
                                    .map(d -> jointDemanderTime + d - fulfillerTime)
                                    .orElse(0L);
                            long late = Optional
                                    .ofNullable(constraint.getLatest())
                                    .map(d -> fulfillerTime - (jointDemanderTime + d))
                                    .orElse(0L);
                            // Negative values mean the bound is met, so clamping at zero counts
                            // only misses; a missing bound contributes 0.
                            return Math.max(0L, early) + Math.max(0L, late);
                        })
                        .reduce(Long::sum)
                        .orElse(0L);
        return cost;
    }

    /**
     * Allows 10 units of tolerance: arrivals 100 and 125 differ by 25, so they cost 15, and
     * differences up to 10 cost nothing.
     */
    protected Constraint slaveVisitsDiffentTimeCost(ConstraintFactory factory) {
        return factory
                .precompute(this::masterSlavePairs)
                .filter((a, b) ->
                        a.isPlanned() &&
                                b.isPlanned() &&
                                Math.abs(a.getArrivalTime() - b.getArrivalTime()) > 10)
                .penalize(HardSoftScore.ONE_SOFT, (a, b) -> Math.abs(a.getArrivalTime() - b.getArrivalTime()) - 10)
                .asConstraint(SLAVE_VISIT_DIFFERENT_ARRIVALTIME_COST);
    }

    /**
     * Penalize idle time of planned visits.
     */
    protected Constraint idleCost(ConstraintFactory factory) {
        // Non-positive idle values are dropped before penalize; each remaining unit costs one soft
        // point.
        return factory.forEach(OptaVisit.class)
                .filter(OptaVisit::isPlanned)
                .map(visit -> visit.getIdle())
                .filter(t -> t > 0)
                .penalize(HardSoftScore.ONE_SOFT, t -> t)
                .asConstraint(IDLE_COST);
    }

    /**
     * Penalize transport time of planned visits.
     */
    protected Constraint transportCost(ConstraintFactory factory) {
        // Same pattern as idleCost, applied to the transport value.
        return factory.forEach(OptaVisit.class)
                .filter(OptaVisit::isPlanned)
                .map(visit -> visit.getTransport())
                .filter(t -> t > 0)
                .penalize(HardSoftScore.ONE_SOFT, t -> t)
                .asConstraint(TRANSPORT_COST);
    }

    /**
     * Penalize pause time of planned visits.
     */
    protected Constraint pauseCost(ConstraintFactory factory) {
        // Same pattern as idleCost, applied to the pause value.
        return factory.forEach(OptaVisit.class)
                .filter(OptaVisit::isPlanned)
                .map(visit -> visit.getPauses())
                .filter(t -> t > 0)
                .penalize(HardSoftScore.ONE_SOFT, t -> t)
                .asConstraint(PAUSE_COST);
    }

    /**
     * Unlike arrivalAfterDueTime, locked visits are included here.
     */
    protected Constraint arrivalAfterDueTimeWithDeviation(ConstraintFactory factory) {
        return factory.forEach(OptaVisit.class)
                .filter(OptaVisit::isPlanned)
                .filter(visit -> visit.getAfterDueTimeWithDeviation() > 0)
                .penalize(HardSoftScore.ONE_SOFT, visit -> visit.getAfterDueTimeWithDeviation())
                .asConstraint(ARRIVAL_AFTER_DUE_TIME_WITH_DEVIATION);
    }

    /**
     * Unlike arrivalBeforereadyTime, locked visits are included here.
     */
    protected Constraint arrivalBeforeReadyTimeWithDeviation(ConstraintFactory factory) {
        return factory.forEach(OptaVisit.class)
                .filter(OptaVisit::isPlanned)
                .filter(visit -> visit.getBeforeReadyTimeWithDeviation() > 0)
                .penalize(HardSoftScore.ONE_SOFT, visit -> visit.getBeforeReadyTimeWithDeviation())
                .asConstraint(ARRIVAL_BEFORE_READY_TIME_WITH_DEVIATION);
    }

    /**
     * Checks every planned visit, not just the last: one departing at 950 with 70 units of
     * transport to the last sub-route reaches 1020, and if that sub-route's arrival time is 1000
     * this costs 20.
     */
    protected Constraint finishedAfterLastSubRouteDueTime(ConstraintFactory factory) {
        return factory.forEach(OptaVisit.class)
                .filter(OptaVisit::isPlanned)
                .filter(visit ->
                        visit.getRoute().getLastSubRoute().getArrivalTime()
                        < visit.getDepartureTime() + visit.getTransportTimeTo(visit.getRoute().getLastSubRoute()))
                .penalize(HardSoftScore.ONE_SOFT, visit -> visit.getDepartureTime() + visit.getTransportTimeTo(visit.getRoute().getLastSubRoute())
                        - visit.getRoute().getLastSubRoute().getArrivalTime())
                .asConstraint(FINISHED_AFTER_ROUTE_DUE_TIME);
    }
}
