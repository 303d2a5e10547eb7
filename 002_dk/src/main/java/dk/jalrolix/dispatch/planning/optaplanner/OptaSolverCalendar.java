/*
 * Turns a set of day routes and their service visits into a Timefold planning problem, and turns a
 * solved problem back into service visits. setupProblem builds an OptaSolution with these parts:
 * the plannable time windows of each route as sub routes, locked visits as fixed route dividers,
 * and every unlocked visit as an OptaVisit. Each OptaVisit carries its allowed and expected times,
 * missing qualifications, time-relation groups and the employees who are new to its customer.
 * getSolution recomputes arrival times on each solved route and returns the locked visits
 * unchanged plus an inserted visit for each customer visit on a solved route. The planVisit filter
 * is stored by setupProblem and read by getSolution, so setupProblem must run first on the same
 * instance.
 */
package dk.jalrolix.dispatch.planning.optaplanner;

import ai.timefold.solver.core.api.score.ScoreExplanation;
import ai.timefold.solver.core.api.score.buildin.hardsoftlong.HardSoftLongScore;
import ai.timefold.solver.core.api.score.constraint.Indictment;

import dk.jalrolix.dispatch.activity.TransportDayRouteUtil;
import dk.jalrolix.dispatch.calendar.PersonalCalendar;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitTimeRelationUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.dayroute.TimedResourceComparator;
import dk.jalrolix.dispatch.dayroute.impl.DefaultDayRouteHeader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.TransportUtil;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.handlers.CalendarPlanningCommandHandler;
import dk.jalrolix.dispatch.planning.impl.ExpectedWhenProvider;
import dk.jalrolix.dispatch.planning.impl.RouteWhenProvider;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.qualifications.QualificationReference;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint;
import dk.jalrolix.dispatch.time.relation.TimeRelationFulfillment;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.visitprofile.VisitProfile;
import dk.jalrolix.dispatch.visitprofile.VisitProfileDelta;
import dk.jalrolix.dispatch.visitprofile.VisitProfileModifiable;
import dk.jalrolix.dispatch.visitprofile.VisitProfileUtil;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OptaSolverCalendar extends OptaSolver<ServiceVisit> {

    /**
     * Assigned by setupProblem and read again in getSolution to select the locked visits; it is
     * null until setupProblem has run.
     */
    private BiPredicate<ServiceVisit, ServiceVisitFamilyUtil> planVisit;
    private final TransportDayRouteUtil transportUtil;
    private final RouteWhenProvider routeWhenProvider;
    private final Supplier<PersonalCalendar> personalCalendarSupplier;
    private final ExpectedWhenProvider expectedwhen;
    private final VisitProfileUtil visitProfileUtil;
    private final Function<String, VisitProfile> visitProfileProvider;
    private final TimeRelationUtil<ServiceVisit> timeRelationUtil;

    public OptaSolverCalendar(PropertyService propertyService, TransportDayRouteUtil transportUtil, Supplier<PersonalCalendar> personalCalendar, RouteCalendar routeCalendar, RouteService routeService, Function<String, VisitProfile> visitProfileProvider, VisitProfileUtil visitProfileUtil, RouteWhenProvider routeWhenProvider, ExpectedWhenProvider expectedwhen, ServiceVisitTimeRelationUtil timeRelationUtil, ValidationService validationService) {
        super(propertyService, routeService, validationService);
        this.transportUtil = transportUtil;
        this.routeWhenProvider = routeWhenProvider;
        this.personalCalendarSupplier = personalCalendar;
        this.expectedwhen = expectedwhen;
        this.visitProfileUtil = visitProfileUtil;
        this.visitProfileProvider = visitProfileProvider;
        this.timeRelationUtil = timeRelationUtil;
    }

    /**
     * A visit locked for the operation stays where it is: it becomes a route divider in the
     * problem and is returned as-is by getSolution, instead of becoming an OptaVisit.
     */
    private static boolean isLocked(PlanningOperation operation, ServiceVisit v, ServiceVisitFamilyUtil familyUtil) {
        return PlanningOperation.isLocked(operation, v, familyUtil);
    }

    /**
     * For each day route accepted by planOnRoute, the planned windows are cut to the plannable
     * part, sorted and merged. Each remaining window becomes an OptaSubRoute between the locations
     * before and after the route. A route with two disjoint windows therefore yields two sub
     * routes that share those locations.
     */
    private Map<DayRouteHeaderId, List<OptaSubRoute>> getSubRoutes(PlanningOperation operation, Collection<DayRoute> dayRoutes, Predicate<DayRouteHeaderId> planOnRoute) {
        // Collectors.toMap throws IllegalStateException if two day routes share a header id.
        Map<DayRouteHeaderId, List<OptaSubRoute>> subRouteMap = dayRoutes.stream().filter(dr -> planOnRoute.test(dr.getDayRouteHeaderId())).collect(Collectors.toMap(DayRoute::getDayRouteHeaderId, dr -> {
            TransportDayRouteUtil transportUtil = this.transportUtil.getInstance(dr);
            GeoLocation from = transportUtil.getLocationBeforeRoute();
            GeoLocation to = transportUtil.getLocationAfterRoute();
            // Windows rejected by cutoffPast come back as null and are dropped; sorting happens
            // before When.merge joins the rest.
            List<When> whens = routeWhenProvider.planWhen(dr.getDayRouteHeaderId()).stream()
                    .map(when -> cutoffPast(operation, when, dr.getDate()))
                    .filter(Objects::nonNull)
                    .sorted().toList();
            whens = When.merge(whens);
            return whens.stream().map(when -> new OptaSubRoute(dr.getDayRouteHeader().getDayRouteHeaderId().getId(), from, to, when, 1L)).toList();
        }));
        // skip routes that have no plannable time left
        return subRouteMap.entrySet().stream().filter(e -> !e.getValue().isEmpty()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Figure out if, and what part of, this route should be considered based on when it is.
     * Unless completed visits should be planned, a route for a date prior to today is skipped,
     * and for a route for today the minutes before now are ignored and we try to plan from now.
     */
    public static When cutoffPast(PlanningOperation operation, When when, LocalDate d) {
        // Worked cases: a route for today, at 10:30, gives now = 630, so a window from 480 to 960
        // is intersected with a window that starts at 630. A route for an earlier day returns
        // null. A future date, or an operation that plans completed visits, gets the window back
        // unchanged.
        if (!d.isAfter(LocalDate.now()) && !operation.shouldPlanCompleted()) {
            if (d.equals(LocalDate.now())) {
                int now = WhenDate.minutesOnThisDay(new Date());
                return when.intersection(new When(now, When.ALL_DAY.getDuration()));
            }
            return null;
        }
        return when;
    }

    /**
     * Each locked visit becomes a divider that uses its own location as both arrival and departure
     * and keeps its current time, so the solver plans around it. The dividers are sorted, and a
     * route with no locked visit maps to an empty list rather than being absent.
     */
    private Map<DayRouteHeaderId, List<OptaRouteDivider>> getRouteDividers(PlanningOperation operation, Map<DayRouteHeaderId, List<ServiceVisit>> allVisitsByRoute, ServiceVisitFamilyUtil serviceVisitFamilyUtil) {
        Map<DayRouteHeaderId, List<OptaRouteDivider>> routeDividers = allVisitsByRoute.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> {
            List<ServiceVisit> visits = e.getValue();
            return visits.stream().filter(v -> isLocked(operation, v, serviceVisitFamilyUtil)).map(v -> new OptaRouteDivider(v.getId(), v.getDayRouteHeaderId().getId(), v.getGeoLocation(), v.getGeoLocation(), v.when(), 1L)).sorted().toList();
        }));
        return routeDividers;
    }

    /**
     * Steps run in dependency order: personal appointments are merged into the per-route planning
     * lists, sub routes and dividers are built, OptaRoutes are assembled, successor links are
     * recorded, and finally one OptaVisit is made per unlocked visit.
     */
    public OptaSolution setupProblem(PlanningOperation operation, Collection<DayRoute> dayRoutes, PlanningProfile profile, BiPredicate<ServiceVisit, ServiceVisitFamilyUtil> planVisit, Predicate<DayRouteHeaderId> planOnRoute) {

        // Kept on the instance because getSolution has to pick out locked visits with the same
        // predicate.
        this.planVisit = planVisit;

        String name = "demo";

        OptaConstraintConfiguration constraintConfiguration = getConfiguration(profile);

        /*
        import personal calendar
         */
        PersonalCalendar personalCalendar = includePersonalCalendar.get() ? personalCalendarSupplier.get() : null;
        // Appointments from the assigned employee's personal calendar on the route date become
        // ServiceVisits on that route, so they occupy route time. Routes without an assigned
        // employee, or routes rejected by planOnRoute, get none, and the map is empty when the
        // personal calendar is not included.
        Map<DayRouteHeaderId, List<ServiceVisit>> personalVisits = personalCalendar == null ? Map.of() : dayRoutes.stream().map(DayRoute::getDayRouteHeader).filter(drh -> planOnRoute.test(drh.getDayRouteHeaderId())).filter(drh -> drh.getAssignedEmployee() != null).collect(Collectors.toMap(drh -> drh.getDayRouteHeaderId(), drh -> personalCalendar.getResourcesBySource(Employee.class, drh.getAssignedEmployeeId(), drh.getDate(), drh.getDate()).stream().map(v -> ServiceVisitFactory.createServiceVisit(v, drh.getRouteId(), v.when())).toList()));
        // Every day route gets an entry. Its visits plus personal appointments are filtered by
        // planVisit, using a family cache built over that combined list, then sorted by
        // TimedResourceComparator; the successor links below depend on this order.
        Map<DayRouteHeaderId, List<ServiceVisit>> allPlanningVisitsByRoute = dayRoutes.stream().collect(Collectors.toMap(dr -> dr.getDayRouteHeaderId(), dr -> {
            List<ServiceVisit> visits = Stream.concat(dr.getVisits().stream(), personalVisits.getOrDefault(dr.getDayRouteHeaderId(), List.of()).stream()).toList();
            ServiceVisitFamilyUtil familyUtil1 = ServiceVisitFamilyUtil.byCachedVisits(visits);
            return visits.stream().filter(v -> planVisit.test(v, familyUtil1))
                    .sorted(new TimedResourceComparator(visits)).toList();
        }));

        Map<DayRouteHeaderId, Route> routes = dayRoutes.stream().collect(Collectors.toMap(DayRoute::getDayRouteHeaderId, dr -> routeService.getResource(dr.getRouteId())));
        // Route visits indexed by id, keeping the first when ids repeat. Personal appointments are
        // not in this index, so the family caches and time-relation lookups below see only route
        // visits.
        Map<String, ServiceVisit> allVisits = dayRoutes.stream().map(DayRoute::getVisits)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(AbstractResource::getId, Function.identity(), (a, b) -> a));

        Map<DayRouteHeaderId, List<OptaSubRoute>> subRouteMap = getSubRoutes(operation, dayRoutes, planOnRoute);
        // Dividers come from the filtered planning lists, but locking is judged with a family
        // cache over all route visits.
        Map<DayRouteHeaderId, List<OptaRouteDivider>> routeDividerMap = getRouteDividers(operation, allPlanningVisitsByRoute, ServiceVisitFamilyUtil.byCachedVisits(allVisits.values()));

        // Only routes that still have a sub route become OptaRoutes. Visits from routes outside
        // planOnRoute still appear in the visit list, with no original route.
        List<OptaRoute> routeList = dayRoutes.stream().filter(dr -> subRouteMap.get(dr.getDayRouteHeaderId()) != null).map(dr -> {
                    Route r = routes.get(dr.getDayRouteHeaderId());
                    TransportDayRouteUtil transportUtil = this.transportUtil.getInstance(dr);
                    return new OptaRoute(dr.getDayRouteHeaderId().getId(), dr.getDayRouteHeader().getAssignedEmployeeId(), subRouteMap.get(dr.getDayRouteHeaderId()), routeDividerMap.get(dr.getDayRouteHeaderId()), getQualifications(dr.getDayRouteHeader().getAssignedEmployee()), transportUtil, profile.getMinimumPauseMinutes(), r.isStash());
                }

        ).collect(Collectors.toList());

        Map<String, Map<String, String>> constraintGroupsByConstraintByVisit = new HashMap<>();
        BiFunction<ServiceVisit, String, String> getConstraintGroup = getConstraintGroupFunction(constraintGroupsByConstraintByVisit, allVisits);

        ServiceVisitFamilyUtil familyUtil = ServiceVisitFamilyUtil.byCachedVisits(allVisits.values());
        // Links each unlocked visit to the next unlocked one in the flattened lists when both have
        // the same route id. For example, with A, B, C on route R and B locked, A maps to C.
        Map<String, String> nextVisit = new HashMap<>();
        allPlanningVisitsByRoute.values().stream().flatMap(Collection::stream)
                .filter(v -> !isLocked(operation, v, familyUtil))
                .reduce((a, b) -> {
                    if (a.getRouteId().equals(b.getRouteId()))
                        nextVisit.put(a.getId(), b.getId());

                    // Returning b makes it the left side of the next pair; the reduce result
                    // itself is discarded and only the map is used.
                    return b;
                });

        Map<String, Set<String>> newEmployeesByCustomer = getNewEmployeeByCustomer(dayRoutes, planOnRoute);

        List<OptaVisit> visitList = allPlanningVisitsByRoute.values().stream().flatMap(Collection::stream)
                .filter(v -> !isLocked(operation, v, familyUtil))
                .map(v -> {

                    // The original slot keeps the current start but takes the duration of the
                    // whole family from familyUtil.
                    When originalWhen = new When(v.when().getFrom(), familyUtil.getDuration(v));
                    List<When> saWhen = CalendarPlanningCommandHandler.getAllowedWhen(v, familyUtil, validationService, operation);
                    Set<QualificationReference> neededQualifications = CalendarPlanningCommandHandler.getUnApprovedQualifications(v, familyUtil, validationService);

                    // The original route and successor are kept only for visits on routes being
                    // planned.
                    DayRouteHeaderId originalRoute = planOnRoute.test(v.getDayRouteHeaderId()) ? v.getDayRouteHeaderId() : null;
                    String nextVisitId = planOnRoute.test(v.getDayRouteHeaderId()) ? nextVisit.get(v.getId()) : null;
                    When rawWhen = expectedwhen.apply(v);
                    // The expected time becomes a window centred on the expected start: a start of
                    // 600 with a deviation of 30 gives a window from 570 lasting 60 minutes.
                    When expectedWhen = new When(rawWhen.getFrom() - profile.getExpectedWhenAllowedDeviation(), 2 * profile.getExpectedWhenAllowedDeviation());
                    List<When> allowedWhen;
                    int allowedDeviation;
                    // Visits owned externally are pinned to a one-minute window at their current
                    // start with no deviation. Family-locked visits get the same window with the
                    // profile's locked deviation, and all others use the service-agreement windows
                    // and deviation.
                    if (v.getCurrentOwner() == ServiceVisit.Origin.External) {
                        allowedWhen = List.of(new When(v.when().getFrom(), 1));
                        allowedDeviation = 0;
                    } else if (familyUtil.isLocked(v)) {
                        allowedWhen = List.of(new When(v.when().getFrom(), 1));
                        allowedDeviation = profile.getLockedWhenAllowedDeviation();
                    } else {
                        allowedWhen = saWhen;
                        allowedDeviation = profile.getServiceAgreementAllowedDeviation();
                    }

                    // Customers that have no External-type visits in the day routes are absent
                    // from the map and get an empty set.
                    Set<String> newEmployees = newEmployeesByCustomer.getOrDefault(v.getCustomerId(), Set.of());

                    // Constraints from every family member are keyed by constraint group; a later
                    // constraint with the same group replaces the earlier one.
                    Map<String, TimeRelationConstraint> timeConstraintGroups = new HashMap<>();
                    familyUtil.streamChildOrAllFamilyMembers(v).forEach(member -> timeRelationUtil.getTimeRelationConstraints(member).forEach(c -> {
                        if (TimeRelationUtil.hasTimeRelations(member, v.getId()))
                            timeConstraintGroups.put(getConstraintGroup.apply(member, c.getId()), c);
                    }));

                    Map<String, String> timeFulfillmentGroups = new HashMap<>();
                    // Fulfillments that point at a visit outside the loaded routes are skipped.
                    // The rest are keyed by the family head of the referenced visit.
                    familyUtil.streamChildOrAllFamilyMembers(v).forEach(member -> TimeRelationUtil.getTimeRelationFulfillments(member).forEach(f -> {
                        ServiceVisit relation = allVisits.get(f.getReferenceId());
                        if (relation != null)
                            timeFulfillmentGroups.put(ServiceVisitFamilyUtil.getHeadOfFamilyId(relation), getConstraintGroup.apply(member, f.getConstraintId()));
                    }));

                    // Duration.toMinutes truncates, so 90 seconds of parking counts as 1 minute.
                    int parkingTime = (int) TransportUtil.getParkingTime(v).toMinutes();
                    int stashWeight = profile.getStashWeight(v, familyUtil);

                    // Any visit whose type is not External is flagged as a customer visit;
                    // getSolution writes back only those.
                    final OptaVisit.Constants data = new OptaVisit.Constants(v.getCustomerId(), v.getGeoLocation(), originalWhen, expectedWhen, allowedWhen, allowedDeviation, neededQualifications, Optional.ofNullable(originalRoute).map(DayRouteHeaderId::getId).orElse(null), nextVisitId, isLocked(operation, v, familyUtil), ServiceVisitUtil.getType(v) != Customer.Type.External, newEmployees, timeFulfillmentGroups, timeConstraintGroups, stashWeight, parkingTime, 1, 1L);

                    return new OptaVisit(v.getId(), data);
                })
                .collect(Collectors.toList());

        List<OptaSubRoute> subRoutes = subRouteMap.values().stream().flatMap(Collection::stream).toList();
        // Collects the geo-located visit locations and the non-null sub-route endpoints;
        // duplicates are kept.
        Stream<GeoLocation> visitLocations = visitList.stream().map(OptaVisit::getLocation).filter(gl -> gl != null && gl.isGeoLocated());
        Stream<GeoLocation> routeLocations = subRoutes.stream().map(subRoute -> Stream.of(subRoute.getLocationArrival(), subRoute.getLocationDeparture())).flatMap(Function.identity()).filter(Objects::nonNull);
        List<GeoLocation> locationList = Stream.concat(visitLocations, routeLocations).collect(Collectors.toList());

        return new OptaSolution(name, 1, locationList, subRoutes, routeList, visitList, constraintConfiguration);
    }

    /**
     * For each customer with External-type visits, finds which employees of the planned routes
     * would be new to that customer once the current assignments are applied to its visit profile.
     */
    public Map<String, Set<String>> getNewEmployeeByCustomer(Collection<DayRoute> dayRoutes, Predicate<DayRouteHeaderId> planOnRoute) {
        Map<DayRouteHeaderId, String> employeeByRoute = dayRoutes.stream()
                .map(DayRoute::getDayRouteHeader)
                .filter(dr -> planOnRoute.test(dr.getDayRouteHeaderId()))
                .filter(dr -> dr.getAssignedEmployee() != null)
                .collect(Collectors.toMap(DayRouteHeader::getDayRouteHeaderId, DayRouteHeader::getAssignedEmployeeId));
        List<ServiceVisit> allVisits = dayRoutes.stream().map(dr -> dr.getVisits())
                .flatMap(Collection::stream)
                .filter(v -> ServiceVisitUtil.getType(v) == Customer.Type.External)
                .collect(Collectors.toList());

        // One modifiable copy of the provider's profile is made per distinct customer, so applying
        // deltas does not touch the provider's instance.
        Map<String, VisitProfileModifiable> profilesByCustomer = allVisits.stream()
                .map(ServiceVisit::getCustomerId)
                .distinct()
                .collect(Collectors.toMap(Function.identity(), customerId -> new VisitProfileModifiable(visitProfileProvider.apply(customerId))));

        // Only visits on routes that are planned and have an assigned employee add deltas, each
        // one computed for that route's employee.
        allVisits.stream().filter(v -> employeeByRoute.containsKey(v.getDayRouteHeaderId())).forEach(v -> {
            Collection<VisitProfileDelta> deltas = visitProfileUtil.getDelta(v, employeeByRoute.get(v.getDayRouteHeaderId()), null);
            profilesByCustomer.get(v.getCustomerId()).applyDeltas(deltas);
        });
        Map<String, Set<String>> newEmployeesByCustomer = profilesByCustomer.entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey(), e -> {
                    // Starts from every assigned employee and removes those already in the updated
                    // profile. For example, routes for E1 and E2 with E1 in the profile leave
                    // {E2}.
                    Set<String> employees = new HashSet<>(employeeByRoute.values());
                    employees.removeAll(e.getValue().getEmployees());
                    return employees;
                }));
        return newEmployeesByCustomer;
    }

    /**
     * Needs setupProblem to have run first because it filters with the stored planVisit. The
     * solver's OptaVisits are matched back to family heads by visit id.
     */
    public List<ServiceVisit> getSolution(PlanningOperation operation, OptaSolution solution, ScoreExplanation<OptaSolution, HardSoftLongScore> explainer, Collection<DayRoute> dayRoutes, PlanningProfile profile, CalendarPlanningCommandHandler handler) {

        // Without an explainer the score part of the planning details is left out.
        Map<Object, Indictment<HardSoftLongScore>> map = explainer != null ? explainer.getIndictmentMap() : Map.of();

        List<ServiceVisit> originalVisits = dayRoutes.stream().map(DayRoute::getVisits).flatMap(Collection::stream).toList();
        Map<String, ServiceVisit> familyHeads = ServiceVisitFamilyUtil.getFamilyHeads(originalVisits);
        ServiceVisitFamilyUtil util = ServiceVisitFamilyUtil.byCachedVisits(originalVisits);

        Set<String> routes = dayRoutes.stream().map(DayRoute::getDayRouteHeaderId).map(DayRouteHeaderId::routeId).collect(Collectors.toSet());

        // Locked visits on the given routes that pass planVisit are returned unchanged, since the
        // solver could not move them.
        Stream<ServiceVisit> lockedVisits = originalVisits.stream().filter(v -> routes.contains(v.getRouteId()) && planVisit.test(v, util)).filter(v -> isLocked(operation, v, util));
        Stream<ServiceVisit> movedVisits =
                solution.getRoutes().stream().map(e -> {
                    // Arrival times are recomputed for the route before they are read; the
                    // listener is closed as soon as the try block ends.
                    try (ArrivalTimeUpdatingVariableListener l = new ArrivalTimeUpdatingVariableListener()) {
                        ArrivalTimeUpdatingVariableListener.updateArrivalTimes(e);
                    }
                    // Route id and date are decoded from the composed day-route id the route was
                    // built with.
                    String route = DefaultDayRouteHeader.getComposedIdRouteId(e.getId());
                    LocalDate date = DefaultDayRouteHeader.getComposedIdDate(e.getId());
                    return e.getVisits().stream().filter(OptaVisit::isCustomerVisit).map(c -> {
                        ServiceVisit familyHead = familyHeads.get(c.getId());
                        // A planned visit takes the solver's time; otherwise it keeps its original
                        // slot, or the family head's time if that is null. The duration is always
                        // the family's duration.
                        When w = Optional.ofNullable(c.isPlanned() ? c.getWhen() : c.getOriginalWhen()).orElse(familyHead.when());
                        WhenDate when = new WhenDate(date, new When(w.getFrom(), util.getDuration(familyHead)));
                        String delay = c.getIdles().stream().map(i -> i.toString()).collect(Collectors.joining("+"));
                        Map<String, String> details = Map.of("planningDetails", "delay=" + delay +
                                Optional.ofNullable(map.get(c)).map(i -> String.format(" / Score=%d", (int) (i.getScore().softScore() / -1000))).orElse(""));
                        return CalendarPlanningCommandHandler.createInsertedVisit(familyHead, route, when, details);
                    });
                }).flatMap(Function.identity());

        // Locked visits come first, followed by the visits rebuilt from the solved routes.
        return Stream.concat(lockedVisits, movedVisits).toList();
    }
}
