/*
 * Turns one day's transport agreements into a routing problem, solves it with the Timefold solver,
 * and maps the result back onto service visits. setupProblem builds one vehicle per day route,
 * starting at that route's pre-route location, and one ride made of a pickup visit and a delivery
 * visit per agreement. solve runs a construction phase and then local search on that solution.
 * getSolution walks each vehicle's visit list and turns scheduled pickups and deliveries into
 * service visits through the calendar handler, then compacts each route. The three are used in
 * that order with the same day routes and agreements, since agreements are found again by visit id
 * and the date comes from the first day route.
 */
package dk.jalrolix.dispatch.planning.transport;

import dk.jalrolix.dispatch.planning.impl.PlanningJob;
import ai.timefold.solver.core.api.solver.SolverManager;
import ai.timefold.solver.core.config.constructionheuristic.ConstructionHeuristicPhaseConfig;
import ai.timefold.solver.core.config.constructionheuristic.ConstructionHeuristicType;
import ai.timefold.solver.core.config.heuristic.selector.move.MoveSelectorConfig;
import ai.timefold.solver.core.config.heuristic.selector.move.composite.UnionMoveSelectorConfig;
import ai.timefold.solver.core.config.heuristic.selector.move.factory.MoveIteratorFactoryConfig;
import ai.timefold.solver.core.config.localsearch.LocalSearchPhaseConfig;
import ai.timefold.solver.core.config.localsearch.LocalSearchType;
import ai.timefold.solver.core.config.solver.EnvironmentMode;
import ai.timefold.solver.core.config.solver.SolverConfig;
import ai.timefold.solver.core.config.solver.termination.TerminationConfig;

import dk.jalrolix.dispatch.activity.TransportDayRouteUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.RouteDayRouteWhenProvider;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.TransportUtil;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.TransportAgreement;
import dk.jalrolix.dispatch.planning.handlers.CalendarPlanningCommandHandler;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.qualifications.QualificationReference;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.transport.ServiceTransportUtil;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TransportSolver {

    /**
     * geoDistanceService and propertyService are only used to build a new TransportUtil per paired
     * ride in getSolution; transportUtil is a template whose getInstance yields a helper for one
     * day route.
     */
    private GeoDistanceService geoDistanceService;
    private PropertyService propertyService;
    private TransportDayRouteUtil transportUtil;
    private RouteService routeService;

    public TransportSolver(GeoDistanceService geoDistanceService, PropertyService propertyService,
            TransportDayRouteUtil transportUtil, RouteService routeService) {
        this.geoDistanceService = geoDistanceService;
        this.propertyService = propertyService;
        this.transportUtil = transportUtil;
        this.routeService = routeService;
    }

    /**
     * Gives an empty set for a day route with no assigned employee, so that vehicle carries no
     * qualifications instead of null.
     */
    private Set<QualificationReference> getQualifications(Employee e) {
        if (e == null) {
            return Collections.emptySet();
        }
        return QualificationUtil.getQualifications(e);
    }

    /**
     * Builds a new solver configuration on every call: a first-fit-decreasing construction, then
     * tabu search until the profile's "secondsSpent" limit (default 15 s). Runs are not
     * reproducible. Moves are evaluated on one thread, as multi-threaded solving is not part of the
     * community solver.
     */
    public TransportSolution solve(String id, TransportSolution problem, PlanningProfile profile)
            throws InterruptedException, ExecutionException {
        MoveIteratorFactoryConfig move = new MoveIteratorFactoryConfig();
        move.setMoveIteratorFactoryClass(RideChangeMoveIteratorFactory.class);
        MoveIteratorFactoryConfig swap = new MoveIteratorFactoryConfig();
        swap.setMoveIteratorFactoryClass(RideSwapMoveIteratorFactory.class);
        MoveIteratorFactoryConfig adjust = new MoveIteratorFactoryConfig();
        adjust.setMoveIteratorFactoryClass(RideDeliveryMoveIteratorFactory.class);
        // The union picks between ride-change moves and ride-delivery moves during tabu search.
        UnionMoveSelectorConfig moveSelectorConfig = new UnionMoveSelectorConfig();
        moveSelectorConfig.setMoveSelectorList(Arrays.asList(new MoveSelectorConfig[] { move, adjust }));
        LocalSearchPhaseConfig localSearchConfig = new LocalSearchPhaseConfig()
                .withLocalSearchType(LocalSearchType.TABU_SEARCH)
                .withMoveSelectorConfig(moveSelectorConfig);
        // The profile value is an int number of seconds, widened for the long-valued limit; as a
        // solver-level termination it bounds the whole solve, construction included.
        TerminationConfig terminationConfig = new TerminationConfig()
                .withSecondsSpentLimit((long) profile.getInteger("secondsSpent", 15));
        // Registers visits and vehicles as planning entities, with scores coming from
        // TransportConstraintProvider.
        SolverConfig solverConfig = new SolverConfig().withSolutionClass(TransportSolution.class)
                .withEntityClasses(TransportVisit.class,
                        TransportVehicle.class)
                .withConstraintProviderClass(TransportConstraintProvider.class)
                .withEnvironmentMode(EnvironmentMode.NON_REPRODUCIBLE)
                .withTerminationConfig(terminationConfig)
                .withPhases(new ConstructionHeuristicPhaseConfig()
                        .withConstructionHeuristicType(
                                ConstructionHeuristicType.FIRST_FIT_DECREASING),
                        localSearchConfig);

        // A manager is created on each call and closed by try-with-resources; getFinalBestSolution
        // blocks until termination, and the empty consumer drops intermediate best solutions.
        // Interruption or a solver failure surfaces as the declared exceptions.
        try (SolverManager<TransportSolution> solverManager = SolverManager.create(solverConfig)) {
            return solverManager.solve(id, problem, x -> {
            }).getFinalBestSolution();
        }
    }

    public TransportSolution setupProblem(Collection<DayRoute> dayRoutes, Collection<TransportAgreement> transports,
            TransportConstraintConfiguration constraintConfiguration, PlanningProfile profile) {
        String name = "demo";

        // Precondition: dayRoutes is not empty, or next() throws NoSuchElementException; the
        // weekday for every agreement's hours is taken from this first route's date.
        LocalDate date = dayRoutes.iterator().next().getDayRouteHeader().getDate();
        // One depot per route id, at the place the vehicle is before its route, open for the span
        // covering the route's hours; toMap throws IllegalStateException if two day routes share a
        // route id.
        Map<String, Depot> depots = dayRoutes.stream().collect(Collectors.toMap(DayRoute::getRouteId, dr -> {
            TransportDayRouteUtil transportUtil = this.transportUtil.getInstance(dr);
            GeoLocation gl = transportUtil.getLocationBeforeRoute();
            When when = When.coveringWhen(new RouteDayRouteWhenProvider().getProperty(dr.getDayRouteHeader()));
            return new Depot(gl, when);
        }));

        List<TransportVehicle> vehicleList = dayRoutes.stream().filter(dr -> depots.get(dr.getRouteId()) != null)
                .map(dr -> {
                    Route r = routeService.getResource(dr.getRouteId());
                    // Capacity comes from the route's "capacity" property when the route exists
                    // and has one, parsed as an integer, so a non-numeric value throws
                    // NumberFormatException; otherwise the profile value applies, defaulting to 3.
                    int capacity = r == null || r.getProperty("capacity") == null ? profile.getInteger("capacity", 3)
                            : Integer.parseInt(r.getProperty("capacity"));
                    TransportUtil transportUtil = this.transportUtil.getInstance(dr);
                    return new TransportVehicle(dr.getRouteId(), r != null ? r.getName() : null, capacity,
                            depots.get(dr.getRouteId()),
                            getQualifications(dr.getDayRouteHeader().getAssignedEmployee()), transportUtil);
                })
                .collect(Collectors.toList());

        List<TransportVisit> visitList = new LinkedList<>();
        List<TransportRide> rideList = transports.stream().map(t -> {
            // Both visits of a ride carry the union of the qualifications of the pickup and
            // delivery agreements.
            Set<QualificationReference> neededQualifications = Stream.of(t.getFrom(), t.getTo())
                    .map(QualificationUtil::getQualifications).flatMap(Collection::stream).collect(Collectors.toSet());
            String fixedVehicle = null;
            String nextCustomer = null;
            ServiceAgreement from = t.getFrom();
            // Uses the first visit-hours window of the agreement for the plan date's weekday; an
            // agreement with no hours that day makes get(0) fail.
            When fromWhen = from.getVisitHours().getHours(DayOfWeek.getDayOfWeek(date)).get(0);
            TransportVisit pickup = new TransportVisit(from.getId(), from.getCustomer().getFullName(),
                    TransportVisitType.PICKUP, from.getVersion().getId(), from.getGeoLocation(), fromWhen,
                    from.getDuration(), fixedVehicle, nextCustomer, neededQualifications);
            ServiceAgreement to = t.getTo();
            When toWhen = to.getVisitHours().getHours(DayOfWeek.getDayOfWeek(date)).get(0);
            // The delivery is labelled with the pickup customer's name, while its id, version,
            // place, hours and duration come from the destination agreement.
            TransportVisit del = new TransportVisit(to.getId(), from.getCustomer().getFullName(),
                    TransportVisitType.DELIVERY, to.getVersion().getId(), to.getGeoLocation(), toWhen,
                    to.getDuration(), fixedVehicle, nextCustomer, neededQualifications);
            // Visits are added pickup then delivery, ride by ride; their ids are the agreement
            // ids, which getSolution uses to find the agreements again.
            visitList.add(pickup);
            visitList.add(del);
            // The ride stores the transport time between the two agreements; both visits point
            // back to it, which is how getSolution finds a pickup's delivery.
            TransportRide ride = new TransportRide(pickup, del, 1, transportUtil.getTransportTime(from, to));
            pickup.setRide(ride);
            del.setRide(ride);
            return ride;
        }).collect(Collectors.toList());

        // Collects geo-located pickup locations, then geo-located delivery locations, then every
        // depot location; depot locations are not filtered and duplicates are kept.
        List<GeoLocation> locationList = Stream.concat(
                Stream.concat(
                        rideList.stream().map(TransportRide::getPickupVisit)
                                .map(TransportVisit::getLocation)
                                .filter(gl -> gl != null && gl.isGeoLocated()),
                        rideList.stream().map(TransportRide::getDeliveryVisit)
                                .map(TransportVisit::getLocation)
                                .filter(gl -> gl != null && gl.isGeoLocated())),
                depots.values().stream().map(Depot::getLocation))
                .collect(Collectors.toList());

        // The depots are copied into a raw ArrayList in the map's iteration order.
        return new TransportSolution(name, locationList, new ArrayList(depots.values()), vehicleList, visitList,
                rideList, constraintConfiguration);
    }

    public List<ServiceVisit> getSolution(PlanningJob<DayRouteHeader, ServiceVisit> planningJob, TransportSolution solution, List<DayRoute> dayRoutes,
            Collection<TransportAgreement> transports, PlanningProfile profile,
            CalendarPlanningCommandHandler handler) {
        // Route id to the service visits built for it, filled per vehicle and compacted at the
        // end; a route with no scheduled visit never gets an entry.
        Map<String, List<ServiceVisit>> dayRouteVisits = new HashMap<>();
        Map<String, DayRouteHeader> dayRouteHeaders = dayRoutes.stream()
                .collect(Collectors.toMap(DayRoute::getRouteId, DayRoute::getDayRouteHeader));
        // Every agreement id must appear only once across the transports' from and to sides, since
        // toMap throws IllegalStateException on a repeat.
        Map<String, ServiceAgreement> serviceAgreements = transports.stream()
                .map(t -> Stream.of(t.getFrom(), t.getTo())).flatMap(Function.identity())
                .collect(Collectors.toMap(ServiceAgreement::getId, Function.identity()));
        LocalDate date = dayRoutes.iterator().next().getDayRouteHeader().getDate();
        solution.getVehicleList().forEach(e -> {
            String routeId = e.getId();
            // Deliveries on this vehicle keyed by visit id; pairing removes entries, so what
            // remains afterwards are deliveries whose pickup was not paired on this vehicle.
            Map<String, TransportVisit> deliveries = e.getVisits().stream()
                    .filter(tv -> tv.getVisitType() == TransportVisitType.DELIVERY)
                    .collect(Collectors.toMap(TransportVisit::getId, Function.identity()));
            // Builds a lone service visit for a pickup or a delivery alike: the agreement is found
            // by the visit's id, and the time is the visit's whole window on the plan date, with a
            // random id and a null version.
            Function<TransportVisit, ServiceVisit> createVisit = pickup -> {
                Map<String, String> properties = new TreeMap<>();
                ServiceAgreement sa = serviceAgreements.get(pickup.getId());
                WhenDate when = new WhenDate(date, pickup.getWhen());
                ServiceVisit visit = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar,
                        UUID.randomUUID().toString(), sa.getCustomer(), sa, routeId, when,
                        properties, Version.getNullVersion());
                return visit;
            };
            // Pickups the solver left without a time are skipped.
            e.getVisits().stream()
                    .filter(tv -> tv.getVisitType() == TransportVisitType.PICKUP && tv.getWhen() != null)
                    .forEach(pickup -> {
                        List<ServiceVisit> target = dayRouteVisits.computeIfAbsent(routeId, x -> new LinkedList<>());
                        // Removing the delivery keeps it out of the leftover loop below even when
                        // it has no time; in that case the pickup is inserted alone and the
                        // delivery is dropped.
                        TransportVisit delivery = deliveries.remove(pickup.getRide().getDeliveryVisit().getId());
                        if (delivery != null && delivery.getWhen() != null) { // add corresponding delivery visit
                            Map<String, String> properties = new TreeMap<>();
                            // One random id is given both to the transport relation and to the
                            // delivery visit, and the same properties map is handed to both.
                            String demander = UUID.randomUUID().toString();
                            ServiceAgreement pSA = serviceAgreements.get(pickup.getId());
                            ServiceAgreement dSA = serviceAgreements.get(delivery.getId());
                            // A new TransportUtil per paired ride, built from the injected geo
                            // distance and property services.
                            TransportUtil util = new TransportUtil(geoDistanceService, propertyService);
                            ServiceTransportUtil.addTransportRelation(pSA, dSA, demander, properties, target, date,
                                    pickup.getWhen().getFrom(), routeId, util,
                                    ServiceAgreement::getDuration);
                            // The delivery starts at its planned start and lasts the destination
                            // agreement's duration, instead of spanning the planned window.
                            WhenDate when = new WhenDate(date, delivery.getWhen().getFrom(), dSA.getDuration());
                            ServiceVisit to = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar,
                                    demander, pSA.getCustomer(), dSA, routeId, when, properties,
                                    Version.getNullVersion());
                            target.add(to);
                        } else {
                            ServiceVisit visit = createVisit.apply(pickup);
                            // A pickup without a timed delivery goes through the handler's insert,
                            // using the visit's own when for both functions and no extra
                            // properties.
                            target.addAll(handler.doInsertVisits(routeId, Arrays.asList(visit), v -> v.when(),
                                    v -> v.when(), Map.of()));
                        }
                    });
            // Leftover deliveries that have a time are inserted alone in the same way.
            deliveries.values().stream().filter(tv -> tv.getWhen() != null).map(createVisit)
                    .forEach(visit -> {
                        List<ServiceVisit> target = dayRouteVisits.computeIfAbsent(routeId, x -> new LinkedList<>());
                        target.addAll(handler.doInsertVisits(routeId, Arrays.asList(visit), v -> v.when(),
                                v -> v.when(), Map.of()));
                    });
        });
        List<ServiceVisit> plannedVisits = new LinkedList<>();
        // Each route's visits are compacted against the header looked up by vehicle id, which
        // setupProblem took from the day route id; HashMap order means routes are handled in no
        // fixed order.
        dayRouteVisits.entrySet().forEach(e -> {
            String routeId = e.getKey();
            List<ServiceVisit> visits = handler.doCompactVisits(planningJob, dayRouteHeaders.get(routeId), e.getValue(),
                    true);
            plannedVisits.addAll(visits);
        });
        return plannedVisits;
    }
}
