/*
 * Turns the rota visits of a planning job into an OptaSolution for the solver, and maps a solved
 * OptaSolution back into rota visits. setupProblem builds three things: sub-routes from the merged
 * plan windows of each usable route, dividers from the visits the operation locks, and one
 * OptaVisit per unlocked visit that the plan-visit predicate accepts. Each OptaVisit carries its
 * allowed windows, a 42-day bit mask and its time relation groups. setupProblem stores that
 * predicate in a field that getSolution reads later, so setupProblem must run on the same instance
 * before getSolution. getSolution returns the locked visits unchanged, followed by one inserted
 * visit per customer visit, in each solved route's order.
 */
package dk.jalrolix.dispatch.planning.optaplanner;

import ai.timefold.solver.core.api.score.HardSoftScore;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.impl.DefaultRepeatedVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.location.TransportUtil;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.PlanningUtil;
import dk.jalrolix.dispatch.planning.handlers.RotaPlanningCommandHandler;
import dk.jalrolix.dispatch.planning.impl.PlanningJobRota;
import dk.jalrolix.dispatch.planning.impl.RouteWhenProvider;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.qualifications.QualificationReference;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.rota.RotaVisitTimeRelationUtil;
import dk.jalrolix.dispatch.rota.RotaVisitUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.TimedResource;
import dk.jalrolix.dispatch.visitprofile.VisitProfile;
import dk.jalrolix.dispatch.visitprofile.VisitProfileDelta;
import dk.jalrolix.dispatch.visitprofile.VisitProfileModifiable;
import dk.jalrolix.dispatch.visitprofile.VisitProfileUtil;

import java.time.LocalDate;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OptaSolverRota
        extends
        OptaSolver<RotaVisit> {

    /**
     * The number of days we consider when planning.
     */
    public static final int PLANNING_DAYS = 42;

    /**
     * Lookups by id; the customer and service agreement lookups are also handed to the static
     * getDays.
     */
    private final ResourceProvider<Customer> customerService;
    private final ResourceProvider<Location> locationService;
    private final ResourceProvider<ServiceAgreement> serviceAgreementService;
    private final ResourceProvider<Employee> employeeService;

    private final TransportUtil transportUtil;

    /**
     * Gives a visit's expected time; setupProblem builds each visit's expected window around its
     * start.
     */
    private final Function<TimedResource, When> expectedwhen;
    private final VisitProfileUtil visitProfileUtil;
    /**
     * Yields a customer's current visit profile by customer id; getNewEmployeeByCustomer wraps it
     * in a modifiable copy before applying deltas.
     */
    private final Function<String, VisitProfile> visitProfileProvider;

    private final TimeRelationUtil<RotaVisit> timeRelationUtil;

    /**
     * Set by every setupProblem call and read by getSolution to pick the locked visits it returns;
     * it is null until setupProblem has run.
     */
    private BiPredicate<RotaVisit, RotaVisitFamilyUtil> planVisit;

    public OptaSolverRota(
            final PropertyService propertyService,
            final TransportUtil transportUtil,
            final CustomerService customerService,
            final EmployeeService employeeService,
            final ServiceAgreementService serviceAgreementService,
            final RouteService routeService,
            final VisitProfileUtil visitProfileUtil,
            final RotaVisitTimeRelationUtil timeRelationUtil,
            final ResourceProvider<Location> locationService,
            final ValidationService validationService,
            final PlanningUtil planningUtil) {
        super(propertyService, routeService, validationService);
        this.customerService = customerService;
        this.locationService = locationService;
        this.serviceAgreementService = serviceAgreementService;
        this.employeeService = employeeService;
        this.transportUtil = transportUtil;
        this.expectedwhen = planningUtil.getExpectedWhenProvider();

        this.visitProfileUtil = visitProfileUtil;
        this.visitProfileProvider = planningUtil.getVisitProfileProvider();

        this.timeRelationUtil = timeRelationUtil;
    }

    /**
     * Decides which visits the operation keeps in place: those become route dividers and are left
     * out of the planned visits.
     */
    private boolean isLocked(final PlanningOperation operation, final RotaVisit v) {
        return PlanningOperation.isLocked(operation, v);
    }

    /**
     * Only routes that planOnRoute accepts get an entry, so a lookup by the id of a rejected route
     * yields null.
     */
    private Map<String, List<OptaSubRoute>> getSubRoutes(final PlanningOperation operation,
            final Map<String, List<RotaVisit>> visitsByRoute, Predicate<String> planOnRoute,
            final Map<String, List<RotaVisit>> allPlanningVisitsByRoute, final RouteWhenProvider routeWhenProvider) {

        Map<String, List<OptaSubRoute>> subRouteMap = visitsByRoute
                .entrySet()
                .stream()
                .filter(e -> planOnRoute.test(e.getKey()))
                .map(e -> routeService.<Route> getResource(e.getKey()))
                .collect(Collectors.toMap(AbstractResource::getId, r -> {

                    // The start and end locations are fetched once per route and shared by all of
                    // its sub-routes.
                    GeoLocation from = RouteUtil.getLocationBeforeRoute(r, customerService, locationService, null);
                    GeoLocation to = RouteUtil.getLocationAfterRoute(r, customerService, locationService, null);

                    // The route's plan windows are requested with no day and sorted before
                    // When.merge. Each window that comes back becomes one sub-route with the day
                    // mask 1.
                    List<When> whens = routeWhenProvider.planWhen(
                            new DayRouteHeaderId(r.getId(), null))
                            .stream()
                            .sorted()
                            .toList();

                    whens = When.merge(whens);

                    return whens.stream()
                            .map(when -> new OptaSubRoute(r.getId(), from, to,
                                    when, 1L))
                            .toList();
                }));

        return subRouteMap;
    }

    /**
     * Covers every route, including those planOnRoute rejects. Each visit the operation locks
     * becomes a divider whose arrival and departure are both the visit's location, and the
     * dividers are sorted in their natural order.
     */
    private Map<String, List<OptaRouteDivider>> getRouteDividers(
            final PlanningOperation operation,
            final Map<String, List<RotaVisit>> allVisitsByRoute) {

        Map<String, List<OptaRouteDivider>> routeDividers = allVisitsByRoute
                .entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> {
                    List<RotaVisit> visits = e.getValue();
                    // The family lookup is built from this route's visits alone, so getDays sees
                    // only family members on the same route.
                    RotaVisitFamilyUtil familyUtil = RotaVisitFamilyUtil.byCachedVisits(visits);
                    return visits.stream()
                            .filter(v -> isLocked(operation, v))
                            .map(v -> new OptaRouteDivider(v.getId(),
                                    v.getRoute(),
                                    getGeoLocation(v),
                                    getGeoLocation(v),
                                    v.when(),
                                    getDays(v, familyUtil)))
                            .sorted()
                            .toList();
                }));
        return routeDividers;
    }

    private GeoLocation getGeoLocation(RotaVisit v) {
        return RotaVisitUtil.getGeoLocation(v, customerService, serviceAgreementService);
    }

    private long getDays(RotaVisit rv, RotaVisitFamilyUtil rotaVisitFamilyUtil) {
        return OptaSolverRota.getDays(rv, rotaVisitFamilyUtil, 
                customerService,
                serviceAgreementService,
                routeService);
    }

    /**
     * Builds a bit mask over the PLANNING_DAYS days starting today. Each pass shifts the mask left
     * and sets the lowest bit when the visit's occurrence on that date is not deleted, so today
     * ends in bit 41 and the last day in bit 0. A visit that occurs only today gives 1 shifted
     * left by 41; one that occurs every day gives 2 to the 42nd minus 1. The result depends on the
     * current date.
     */
    public static long getDays(RotaVisit rv, RotaVisitFamilyUtil rotaVisitFamilyUtil, 
            ResourceProvider<Customer> customerService, ResourceProvider<ServiceAgreement> serviceAgreementService,
            RouteService routeService) {
        DefaultRepeatedVisit drv = new DefaultRepeatedVisit(rv);

        long days = 0;
        LocalDate date = LocalDate.now();
        for (int i = 0; i < PLANNING_DAYS; i++) {
            days <<= 1;
            ServiceVisit v = drv.getServiceVisit(date.plusDays(i), serviceAgreementService, routeService, null,
                    rotaVisitFamilyUtil);
            if (!v.isDeleted()) {
                days += 1;
            }
        }
        return days;
    }

    /**
     * Sets up the problem of the planning job, with its routes keyed by route id.
     */
    public OptaSolution setupProblem(final PlanningJobRota planningJob) {
        return setupProblem(planningJob.getOperation(), getVisitsByRouteId(planningJob), planningJob.getProfile(),
                planningJob::planVisit, planningJob::planOnRoute, planningJob.getRouteWhenProvider());
    }

    /**
     * Keys the job's visits by route id; Collectors.toMap throws IllegalStateException if two
     * route keys share an id.
     */
    private static Map<String, List<RotaVisit>> getVisitsByRouteId(final PlanningJobRota planningJob) {
        return planningJob.getVisitsByRoute().entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().getId(), Map.Entry::getValue));
    }

    /**
     * planVisit picks the visits to plan, and planOnRoute picks the routes the solver may use.
     * Visits on other routes still feed the family, time relation, divider and new-employee data.
     */
    public OptaSolution setupProblem(final PlanningOperation operation,
            final Map<String, List<RotaVisit>> visitsByRoute,
            final PlanningProfile profile,
            final BiPredicate<RotaVisit, RotaVisitFamilyUtil> planVisit,
            final Predicate<String> planOnRoute,
            final RouteWhenProvider routeWhenProvider) {
        // Kept so that getSolution filters with the same predicate.
        this.planVisit = planVisit;

        String name = "demo";
        
        OptaConstraintConfiguration constraintConfiguration = getConfiguration(profile);

        // Keeps, per route, only the visits planVisit accepts, judged against a family lookup of
        // that route's visits alone.
        Map<String, List<RotaVisit>> allPlanningVisitsByRoute = visitsByRoute.entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey(), e -> {
                    List<RotaVisit> visits = e.getValue();
                    RotaVisitFamilyUtil planningFamilyUtil = RotaVisitFamilyUtil.byCachedVisits(visits);
                    return visits.stream().filter(v -> planVisit.test(v, planningFamilyUtil)).toList();

                }));

        Map<String, Route> routes = visitsByRoute.keySet().stream()
                .collect(Collectors.toMap(Function.identity(), routeService::getResource));

        Map<String, List<OptaSubRoute>> subRouteMap = getSubRoutes(operation, visitsByRoute, planOnRoute,
                allPlanningVisitsByRoute, routeWhenProvider);

        // Routes find the location behind a visit's location index here; it is filled as the
        // visits are built below.
        Map<Short, OptaLocation> locationCache = new HashMap<>();
        // Dividers are built for all routes, but only the routes that planOnRoute accepts read
        // them.
        Map<String, List<OptaRouteDivider>> routeDividerMap = getRouteDividers(operation, visitsByRoute);

        // One OptaRoute per accepted route; a route with no default employee passes null to
        // getQualifications.
        List<OptaRoute> routeList = visitsByRoute.entrySet().stream()
                .filter(e -> planOnRoute.test(e.getKey()))
                .map(e -> {
                    Route r = routes.get(e.getKey());
                    // Each route gets the transport util instance for its own transport mode.
                    TransportUtil transportUtil = this.transportUtil.getInstance(RouteUtil.getTransportMode(r));

                    Employee employee = r.getDefaultEmployee() != null ?
                            employeeService.getResource(r.getDefaultEmployee()) : null;
                    return new OptaRoute(r.getId(), r.getDefaultEmployee(), subRouteMap.get(r.getId()),
                            routeDividerMap.get(r.getId()),
                            getQualifications(employee),
                            transportUtil,
                            profile.getMinimumPauseMinutes(),
                            r.isStash(),
                            locationCache::get);
                })
                .collect(Collectors.toList());

        // Visits from all routes, keyed by id; if an id appears twice, the first one is kept.
        Map<String, RotaVisit> allVisits = visitsByRoute.values().stream().flatMap(List::stream)
                .collect(Collectors.toMap(AbstractResource::getId, Function.identity(), (a, b) -> a));

        BiFunction<RotaVisit, String, String> getConstraintGroup = getConstraintGroupFunction(allVisits);

        int allowedTimeRelationDeviation = getAllowedTimeRelationDeviation();

        // Unlike the per-route lookups above, this one spans all routes, so durations, allowed
        // windows and day masks below see the whole family.
        RotaVisitFamilyUtil familyUtil = RotaVisitFamilyUtil.byCachedVisits(allVisits.values());

        // Lookup next visit (always on the same route, and null if it's on another route).
        Map<String, String> nextVisit = new HashMap<String, String>();
        // reduce is used only for its side effect. It walks the unlocked planning visits in stream
        // order, pairs each visit with the one after it, and records the pair only when both share
        // a route. With route A holding a1, a2 and route B holding b1, only a1 maps to a2.
        allPlanningVisitsByRoute.values().stream().flatMap(List::stream)
                .filter(v -> !isLocked(operation, v))
                .reduce((a, b) -> {
                    if (a.getRoute().equals(b.getRoute()))
                        nextVisit.put(a.getId(), b.getId());
                    return b;
                });

        // Only customers of External visits get an entry; visits of other customers fall back to
        // an empty set below.
        Map<String, Set<String>> newEmployeesByCustomer = getNewEmployeeByCustomer(visitsByRoute, planOnRoute);

        // Location indexes start at 1, as in the calendar problem.
        AtomicInteger index = new AtomicInteger(1);
        // Each unlocked planning visit takes the next location index, so indexes are unique within
        // one problem.
        List<OptaVisit> visitList = allPlanningVisitsByRoute.values().stream()
                .flatMap(List::stream)
                .filter(v -> !isLocked(operation, v))
                .map(v -> {
                    // The original time keeps the visit's start but takes its duration from the
                    // family lookup.
                    When originalWhen = new When(v.when().getFrom(), familyUtil.getDuration(v));
                    List<When> saWhen = RotaPlanningCommandHandler.getAllowedWhen(v, familyUtil, validationService,
                            serviceAgreementService);
                    Set<QualificationReference> neededQualifications = RotaPlanningCommandHandler
                            .getUnApprovedQualifications(v, familyUtil, validationService, serviceAgreementService);
                    
                    // Visits on routes the solver may not use get no original route and no next
                    // visit.
                    String originalRoute = planOnRoute.test(v.getRoute()) ? v.getRoute() : null;
                    String nextVisitId = planOnRoute.test(v.getRoute()) ? nextVisit.get(v.getId()) : null;

                    When rawWhen = expectedwhen.apply(v);
                    // The window starts one deviation before the expected start and is twice the
                    // deviation long; an expected start of 600 with a deviation of 30 gives a
                    // window from 570 of length 60.
                    When expectedWhen = new When(rawWhen.getFrom() - profile.getExpectedWhenAllowedDeviation(),
                            2 * profile.getExpectedWhenAllowedDeviation());

                    List<When> allowedWhen;
                    int allowedDeviation;
                    // A visit locked in itself keeps a single window of length 1 at its current
                    // start and uses the locked deviation. Any other visit may move within its
                    // service agreement windows, using the service agreement deviation.
                    if (RotaVisitUtil.isLocked(v)) {
                        allowedWhen = List.of(new When(v.when().getFrom(), 1));
                        allowedDeviation = profile.getLockedWhenAllowedDeviation();
                    } else {
                        allowedWhen = saWhen;
                        allowedDeviation = profile.getServiceAgreementAllowedDeviation();
                    }

                    Set<String> newEmployees = newEmployeesByCustomer.getOrDefault(v.getCustomerId(), Set.of());

                    Map<String, TimeRelationConstraint> timeConstraintGroups = new HashMap<>();

                    // For every constraint on the visit or its family, only the first fulfilment
                    // that covers it picks the group. Constraints in the same group are widened by
                    // the allowed deviation and intersected.
                    familyUtil.streamChildOrAllFamilyMembers(v)
                            .forEach(member -> timeRelationUtil.getTimeRelationConstraints(member)
                                    .forEach(c -> {
                                        TimeRelationUtil.getTimeRelationFulfillments(member)
                                                .stream()
                                                .filter(f -> f.covers(c))
                                                .findFirst()
                                                .ifPresent(f -> timeConstraintGroups.merge(
                                                        getConstraintGroup.apply(member, f.relationGroupKey(member.getId())),
                                                        TimeRelationUtil.expandSameTimeWindow(c, allowedTimeRelationDeviation),
                                                        TimeRelationUtil::intersect));
                                    }));

                    Map<String, String> timeFulfillmentGroups = new HashMap<>();

                    // Maps the family head of each visit a fulfilment refers to onto that
                    // fulfilment's group. References to visits outside the problem are skipped,
                    // and a later fulfilment for the same head replaces an earlier one.
                    familyUtil.streamChildOrAllFamilyMembers(v).forEach(member -> {
                        TimeRelationUtil.getTimeRelationFulfillments(member)
                                .forEach(f -> {
                                    RotaVisit relation = allVisits.get(f.getReferenceId());
                                    if (relation != null) {
                                        timeFulfillmentGroups.put(
                                                ServiceVisitFamilyUtil.getHeadOfFamilyId(relation),
                                                getConstraintGroup.apply(member, f.relationGroupKey(member.getId())));
                                    }
                                });
                    });

                    // Rota visits get no parking time and no stash weight.
                    int parkingTime = 0;
                    int stashWeight = 0;

                    // No employees are required or avoided on rota visits.
                    OptaVisit.Constants data = new OptaVisit.Constants(v.getCustomerId(), getGeoLocation(v),
                            (short) index.getAndIncrement(),
                            originalWhen, expectedWhen, allowedWhen,
                            allowedDeviation, getAllowedRoutes(routeList, neededQualifications), originalRoute,
                            nextVisitId,
                            isLocked(operation, v),
                            RotaVisitUtil.getType(v, customerService) != Customer.Type.External,
                            newEmployees,
                            Set.of(),
                            Set.of(),
                            timeFulfillmentGroups,
                            timeConstraintGroups,
                            null,
                            null,
                            stashWeight,
                            parkingTime,
                            PLANNING_DAYS,
                            getDays(v, familyUtil));

                    OptaVisit ov = new OptaVisit(v.getId(), data);
                    // Registering the visit under its index lets the routes resolve it through the
                    // lookup they were given; this runs while the visit list is collected, after
                    // the routes exist.
                    locationCache.put(ov.getLocationIndex(), ov);
                    return ov;
                }).collect(Collectors.toList());

        List<OptaSubRoute> subRoutes = subRouteMap.values().stream()
                .flatMap(List::stream).toList();

        // Visit locations are listed only when present and geolocated; sub-route ends only need to
        // be non-null.
        Stream<GeoLocation> visitLocations = visitList.stream().map(OptaVisit::getLocation)
                .filter(gl -> gl != null && gl.isGeoLocated());

        Stream<GeoLocation> routeLocations = subRoutes.stream()
                .map(subRoute -> Stream.of(subRoute.getLocationArrival(), subRoute.getLocationDeparture()))
                .flatMap(Function.identity()).filter(Objects::nonNull);

        // Visit locations come first, then each sub-route's arrival followed by its departure.
        List<GeoLocation> locationList = Stream.concat(visitLocations, routeLocations).collect(Collectors.toList());

        return new OptaSolution(name, PLANNING_DAYS, locationList, subRoutes, routeList, visitList,
                constraintConfiguration);
    }

    /**
     * For each customer of External visits, finds the default employees of usable routes that are
     * not in that customer's visit profile once the planned assignments' deltas are applied. For
     * example, routes R1 and R2 have employees E1 and E2, and the customer's profile lists E1
     * after the deltas; the customer then maps to E2 alone.
     */
    public Map<String, Set<String>> getNewEmployeeByCustomer(final Map<String, List<RotaVisit>> visitsByRoute,
            Predicate<String> planOnRoute) {

        Map<String, String> employeeByRoute = visitsByRoute
                .keySet()
                .stream()
                .filter(planOnRoute::test)
                .map(routeService::<Route> getResource)
                .filter(r -> r.getDefaultEmployee() != null)
                .collect(Collectors.toMap(AbstractResource::getId, Route::getDefaultEmployee));

        List<RotaVisit> allVisits = visitsByRoute.values().stream().flatMap(List::stream)
                .filter(v -> RotaVisitUtil.getType(v, customerService) == Customer.Type.External)
                .collect(Collectors.toList());

        // One modifiable profile per distinct customer, so the deltas from all of that customer's
        // visits accumulate in it.
        Map<String, VisitProfileModifiable> profilesByCustomer = allVisits.stream().map(RotaVisit::getCustomerId)
                .distinct()
                .collect(Collectors.toMap(Function.<String> identity(), customerId -> {
                    return new VisitProfileModifiable(
                            visitProfileProvider.apply(customerId));
                }));

        // Only visits on a usable route with a default employee add deltas, computed for that
        // employee.
        allVisits.stream().filter(v -> employeeByRoute.get(v.getRoute()) != null)
                .forEach(v -> {
                    Collection<VisitProfileDelta> deltas = visitProfileUtil.getDelta(v,
                            employeeByRoute.get(v.getRoute()),
                            null);
                    profilesByCustomer.get(v.getCustomerId()).applyDeltas(deltas);
                });

        Map<String, Set<String>> newEmployeesByCustomer = profilesByCustomer.entrySet().stream()
                .collect(Collectors.toMap(
                        e -> e.getKey(),
                        e -> {

                            // Each customer starts from the default employees of all usable
                            // routes, not only the routes its own visits are on.
                            Set<String> employees = new HashSet<>(employeeByRoute.values());
                            employees.removeAll(e.getValue().getEmployees());
                            return employees;
                        }));

        return newEmployeesByCustomer;
    }

    /**
     * The rota visits of the solution of the planning job.
     */
    public List<RotaVisit> getSolution(final PlanningJobRota planningJob, final OptaSolution solution,
            final ScoreExplanation<OptaSolution, HardSoftScore> explainer) {
        return getSolution(planningJob.getOperation(), solution, explainer, getVisitsByRouteId(planningJob),
                planningJob.getProfile());
    }

    /**
     * Returns two groups. First, the visits that planVisit accepts and the operation locks,
     * unchanged. Then the customer visits of each solved route, rebuilt from their family heads
     * with the solved time, the route id and planning details.
     */
    public List<RotaVisit> getSolution(final PlanningOperation operation,
            final OptaSolution solution, final ScoreExplanation<OptaSolution, HardSoftScore> explainer,
            final Map<String, List<RotaVisit>> originalVisitsByRoute, final PlanningProfile profile) {

        // Without an explainer no visit has an indictment, so every visit's details end with
        // Score=?.
        Map<Object, Indictment<HardSoftScore>> map = explainer != null ? explainer.getIndictmentMap()
                : Map.of();

        List<RotaVisit> originalVisits = originalVisitsByRoute.values().stream().flatMap(r -> r.stream()).toList();

        // Family heads are looked up by the solver visit's id, which setupProblem took from the
        // rota visit.
        Map<String, RotaVisit> familyHeads = RotaVisitFamilyUtil.getFamilyHeads(originalVisits);

        final RotaVisitFamilyUtil util = RotaVisitFamilyUtil.byCachedVisits(originalVisits);
        // Filters with the predicate stored by setupProblem.
        Stream<RotaVisit> lockedVisits = originalVisits
                .stream()
                .filter(v -> this.planVisit.test(v, util) && isLocked(operation, v));

        Stream<RotaVisit> movedVisits = solution
                .getRoutes()
                .stream()
                .map(e -> {
                    // Arrival times are recomputed along the final list before any planned time is
                    // read.
                    e.getVisits().forEach(OptaVisit::updateArrivalTime);
                    /**
                     * n counts the visits already mapped on this route; it is held in a list so the lambda below
                     * can update it.
                     */
                    final List<Integer> n = new LinkedList<>();
                    n.add(0);

                    String route = e.getId();
                    return e.getVisits()
                            .stream()
                            .filter(OptaVisit::isCustomerVisit)
                            .map(c -> {
                                RotaVisit familyHead = familyHeads.get(c.getId());

                                // A planned visit uses the solver's time and any other visit its
                                // original time; if that time is null, the family head's own time
                                // is used.
                                When w = Optional.ofNullable(c.isPlanned() ? c.getWhen() : c.getOriginalWhen())
                                        .orElse(familyHead.when());

                                // The start comes from the chosen time, while the duration is the
                                // family's duration.
                                When when = new When(new When(w.getFrom(), util.getDuration(familyHead)));                                

                                // The visit's idles are joined with a plus sign; the text is empty
                                // when there are none.
                                String delay = c.getIdles()
                                        .stream()
                                        .map(i -> i.toString())
                                        .collect(Collectors.joining("+"));

                                Map<String, String> properties = new TreeMap<>();

                                // Each deviation key the family head has against the new time is
                                // recorded as no deviation, so the inserted visit starts with no
                                // deviations.
                                RotaUtil.setWhenDeviations(properties,
                                        RotaUtil.getNoDeviationsMap(
                                                RotaUtil.getWhenDeviation(familyHead, when).keySet(), when));

                                // n is the visit's 0-based position among the route's customer
                                // visits. days is the mask in binary without leading zeros, so a
                                // visit that skips today shows fewer than 42 digits. The score is
                                // the soft score divided by -1000, so -5000 shows as 5.
                                properties.put("planningDetails",
                                        "n=" + n.get(0) +
                                                " / delay=" + delay +
                                                " / days=" + Long.toBinaryString(c.getDays()) +
                                                Optional.ofNullable(map.get(c))
                                                        .map(i -> String.format(" / Score=%d",
                                                                (int) (i.getScore().softScore() / -1000L)))
                                                        .orElse("/ Score=?"));
                                n.set(0, n.get(0) + 1);

                                return RotaPlanningCommandHandler.createInsertedVisit(familyHead, route, when,
                                        properties);
                            });

                })
                .flatMap(Function.identity());

        // Locked visits come first, then the moved visits route by route.
        return Stream.concat(lockedVisits, movedVisits)
                .toList();
    }
}
