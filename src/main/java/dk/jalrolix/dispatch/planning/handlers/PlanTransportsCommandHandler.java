/*
 * Plans transports, which are pairs of service agreements linked by a transport constraint, into
 * day routes and turns the result into a planning suggestion. The overriding planVisits reads the
 * route ids and agreement ids from the command and picks a strategy from the profile's "method"
 * property. "optaplanner" hands the problem to the TransportSolver and retries failed runs. Any
 * other value places each agreement pair with a simple heuristic. Both paths build the pairs with
 * getTransportAgreements, compute the enabled transport measures over the resulting
 * ServiceTransports, and report through getPlanningSuggestion.
 */
package dk.jalrolix.dispatch.planning.handlers;

import dk.jalrolix.dispatch.planning.PlanningUtil;
import dk.jalrolix.dispatch.planning.impl.PlanningJobCalendar;
import dk.jalrolix.dispatch.activity.TransportDayRouteUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.TransportUtil;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningOperationService;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.PlanningProfileService;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.planning.TransportAgreement;
import dk.jalrolix.dispatch.planning.command.PlanningDayRouteCommand;
import dk.jalrolix.dispatch.planning.impl.RouteWhenProvider;
import dk.jalrolix.dispatch.planning.measures.PlanningMeasure;
import dk.jalrolix.dispatch.planning.measures.TransportExtraTimeMeasure;
import dk.jalrolix.dispatch.planning.measures.TransportTime;
import dk.jalrolix.dispatch.planning.transport.TransportConstraintConfiguration;
import dk.jalrolix.dispatch.planning.transport.TransportSolution;
import dk.jalrolix.dispatch.planning.transport.TransportSolver;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.transport.ServiceTransport;
import dk.jalrolix.dispatch.transport.ServiceTransportUtil;
import dk.jalrolix.dispatch.transport.TransportRelationUtil;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.servicevisit.ServiceVisitValidator;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.Version;

import java.time.Instant;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanTransportsCommandHandler extends CalendarPlanningCommandHandler {
    private ServiceAgreementService serviceAgreementService;
    private GeoDistanceService geoDistanceService;
    private PropertyService propertyService;
    /**
     * Built once in the constructor and shared by every optaplanner run of this handler.
     */
    private TransportSolver builder;
    /**
     * Measures evaluated over the planned ServiceTransports, not over single visits; Map.of makes
     * this map immutable.
     */
    private Map<String, PlanningMeasure<DayRouteHeader, ServiceTransport>> transportPlanningMeasures;

    public PlanTransportsCommandHandler(Rota rota, ServiceAgreementService serviceAgreementService, GeoDistanceService geoDistanceService, RouteCalendar routeCalendar, CommandService commandService, RouteService routeService, DayRouteService dayRouteService, PlanningProfileService planningProfileService, PropertyService propertyService, TransportDayRouteUtil transportUtil, ServiceVisitValidator serviceVisitValidator, PlanningUtil planningUtil, ValidationService validationService, PlanningOperationService planningOperationService) {
        super(rota, routeCalendar, routeService, dayRouteService, serviceVisitValidator, planningProfileService, planningOperationService, commandService, transportUtil, propertyService, planningUtil, validationService);
        this.serviceAgreementService = serviceAgreementService;
        this.geoDistanceService = geoDistanceService;
        this.propertyService = propertyService;
        this.builder = new TransportSolver(geoDistanceService, propertyService, transportUtil, routeService);
        this.transportPlanningMeasures = Map.of(
                "transportExtraTime", new TransportExtraTimeMeasure(transportUtil)
        );
        // Registered with the superclass, unlike transportExtraTime, which this class keeps and
        // evaluates itself.
        this.addPlanningMeasure("transportTime", new TransportTime(transportUtil));
    }

    @Override
    protected Future<Void> planVisits(Command command, PlanningProfile profile, Consumer<PlanningSuggestion> consumer) {
        List<DayRouteHeaderId> routeIds = new LinkedList<>(PlanningDayRouteCommand.getDayRouteIdsToPlanFrom(command));
        Set<String> serviceAgreementIds = PlanningDayRouteCommand.getServiceAgreementIds(command);
        // A missing property counts as "random", so only the exact value "optaplanner" selects the
        // solver.
        String method = Optional.ofNullable(profile.getProperty("method")).orElse("random");
        if(method.equals("optaplanner")) {
            consumer.accept(optaplanVisits(routeIds, serviceAgreementIds, profile, command));
        } else {
            consumer.accept(planVisits(routeIds, serviceAgreementIds, profile, command));
        }
        // Planning runs on the calling thread, so the suggestion has already reached the consumer
        // when this already-completed future is returned.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Maps each route to the fraction of `when` that its already placed visits overlap. Example:
     * if `when` lasts 60 and the merged intersections on a route last 30 in total, the route gets
     * 0.5. A route with no intersecting visit is absent from the map rather than mapped to 0. A
     * zero-length `when` gives an infinite or NaN ratio through double division.
     */
    private Map<DayRouteHeaderId, Double> overlapIndex(List<ServiceVisit> redistributedVisits, When when) {
        // Calculate overlap index
        Map<DayRouteHeaderId, List<When>> overlap = new HashMap<>();
        for(ServiceVisit v : redistributedVisits) {
            // A null intersection means the visit does not touch the interval, and it is skipped.
            var is = when.intersection(v.when());
            if(is != null) {
                overlap.computeIfAbsent(v.getDayRouteHeaderId(), x -> new LinkedList<>())
                        .add(is);
            }
        }

        // Merge intervals and divide by interval
        return overlap.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> (double)When.merge(e.getValue())
                                    .stream()
                                    .map(When::getDuration)
                                    .reduce(Integer::sum)
                                    .orElse(0) / (double)when.getDuration()));
    }

    private PlanningSuggestion optaplanVisits(List<DayRouteHeaderId> routeIds, Set<String> serviceAgreements, PlanningProfile profile, Command command) {
        Instant started = Instant.now();
        PlanningJobCalendar planningJob = getPlanningJob(command, profile);
        List<DayRoute> dayRoutes = routeIds.stream()
                .map(routeId -> routeCalendar.getDayRoute(routeId, TentativeFilter.include))
                .collect(Collectors.toList());
        List<TransportAgreement> transports = getTransportAgreements(serviceAgreements);

        List<ServiceVisit> plannedVisits = new LinkedList<>();
        String score = null;
        // With k starting at 10 and the pre-decrement check, the body runs at most ten times.
        int k = 10;
        do {
            try {
                // Splits one weight into complementary percentages. The default 0.5 gives 50 and
                // 50. The int casts truncate toward zero.
                double weight = profile.getDouble("transportWeight", .5);
                int transportWeight = (int) (100.0 * weight);
                int minimizeTransportWeight = (int) (100.0 * (1.0 - weight));
                // The first two arguments get the transport weight and the third its complement;
                // the remaining seven are fixed at 1.
                TransportConstraintConfiguration constraintConfiguration = new TransportConstraintConfiguration(
                        transportWeight,
                        transportWeight,
                        minimizeTransportWeight,
                        1,
                        1,
                        1,
                        1,
                        1,
                        1,
                        1);
                TransportSolution problem = builder.setupProblem(dayRoutes, transports, constraintConfiguration, profile);
                TransportSolution solution = builder.solve("transport", problem, profile);

                // plannedVisits is replaced only when a run gets this far; a failed attempt keeps
                // the previous value.
                plannedVisits = builder.getSolution(planningJob, solution, dayRoutes, transports, profile, this);

                // score is assigned only after a successful solve, so a non-null value is what
                // stops the retry loop. Example: hard -5000 and soft -250000 format as "-5 /
                // -2.5"; the hard part uses integer division.
                score = String.format("%d / %.1f", solution.getScore().hardScore() / 1000L, solution.getScore().softScore() / 100000.0);

            } catch (InterruptedException e1) {
                // Restores the interrupt flag before abandoning planning, so callers up the stack
                // can still see the interruption.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Transport planning was interrupted", e1);
            } catch (ExecutionException e1) {
                // An ExecutionException is only printed, and the loop tries again.
                e1.printStackTrace();
            }
        } while (score == null && --k > 0);
        // Reached only after all ten attempts ended with an ExecutionException.
        if (score == null) {
            throw new IllegalStateException("Transport planning failed on every attempt");
        }

        // Pair the planned visits into transports by their transport signature
        Map<String, List<ServiceVisit>> grouped = plannedVisits.stream().filter(TransportRelationUtil::hasTransportRelation).collect(Collectors.groupingBy(dv -> TransportRelationUtil.getTransportSignature(dv)));
        // Groups that do not have exactly two visits are dropped. The visit whose agreement holds
        // the transport constraints goes second, matching the partner-then-constrained order used
        // by getTransportAgreements.
        List<ServiceTransport> serviceTransports = grouped.values().stream().filter(l -> l.size() == 2).map(l -> TransportRelationUtil.hasTransportConstraints(l.get(0).getServiceAgreement()) ? new ServiceTransport(l.get(1), l.get(0)) : new ServiceTransport(l.get(0), l.get(1))).collect(Collectors.toList());

        PlanningOperation operation = PlanningOperation.getOperation(command, planningOperationService);
        List<DayRouteHeader> dayRouteHeaders = dayRoutes.stream().map(DayRoute::getDayRouteHeader).toList();
        Map<String, String> measurements = new HashMap<>();
        transportPlanningMeasures.forEach((id, pm) -> {
            if(pm.enabled()) {
                // The measures get null for the third and fifth arguments; only the profile, the
                // day route headers and the transports are supplied.
                measurements.put(id, Integer.toString(pm.calculate(profile, dayRouteHeaders, null, serviceTransports, null)));
            }
        });

        return getPlanningSuggestion(planningJob, plannedVisits, started, score, measurements);
    }

    /**
     * Reads a start time for the given weekday from the agreement's "originalPlanning" JSON. The
     * JSON is keyed by day name, with an object holding the time as a string under "when". It
     * returns null when the property or day is missing, or when the JSON is malformed, in which
     * case the exception is printed. A non-numeric "when" throws NumberFormatException, which is
     * not caught here.
     */
    private Integer getFrom(ServiceAgreement sa, DayOfWeek dayOfWeek) {
        Integer from = null;
        try {
            String json = sa.getProperty("originalPlanning");
            if (json != null) {
                JSONObject plan = new JSONObject(json);
                from = plan.has(dayOfWeek.name()) ? Integer.parseInt(plan.getJSONObject(dayOfWeek.name()).getString("when")) : null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return from;
    }

    /**
     * Heuristic path: each agreement pair is assigned to one route, and both visits are created
     * directly on that route's date. The suggestion gets no score.
     */
    private PlanningSuggestion planVisits(List<DayRouteHeaderId> routeIds, Set<String> serviceAgreements, PlanningProfile _profile, Command command) {
        List<ServiceVisit> redistributedVisits = new LinkedList<>();
        List<ServiceTransport> serviceTransports = new LinkedList<>();
        Instant started = Instant.now();
        List<DayRoute> dayRoutes = routeIds.stream()
                .map(routeId -> routeCalendar.getDayRoute(routeId, TentativeFilter.include))
                .collect(Collectors.toList());
        List<TransportAgreement> transports = getTransportAgreements(serviceAgreements);

        // For each transport, balance into routes
        LinkedList<DayRouteHeaderId> roundRobin = new LinkedList<>(routeIds);
        // Pairs arrive sorted by earliest start, so earlier transports are placed first and shape
        // the overlap seen by later ones.
        transports.forEach(t -> {
            Map<String, String> properties = new TreeMap<>();
            List<ServiceVisit> visits = new LinkedList<>();
            // The first estimate for the start is the midpoint of the from-agreement's default
            // visit hours.
            Integer from = t.getFrom().getVisitHours().getDefaultHours().getMidpoint();
            When transportWhen = ServiceTransportUtil.getTransportWhen(t.getFrom(), t.getTo(), from, new TransportUtil(geoDistanceService, propertyService), ServiceAgreement::getDuration);
            DayRouteHeaderId routeId;
            String method = Optional.ofNullable(_profile.getProperty("method")).orElse("random");
            if (method.equals("roundrobin")) {
                // roundrobin takes the current head of the rotating list; it is null when there
                // are no routes, and the guard below then skips the transport.
                routeId = roundRobin.peekFirst();
            } else if (method.startsWith("leastOverlap")) {
                Map<DayRouteHeaderId, Double> overlaps = overlapIndex(redistributedVisits, transportWhen);
                // Find route with least overlap - prefer routes without any overlap
                List<DayRouteHeaderId> x = method.endsWith("Roundrobin") ? roundRobin : routeIds;
                // Takes the first route with no overlap at all. If every route overlaps, it takes
                // the smallest ratio; on ties the reduce keeps the later entry in the HashMap's
                // unspecified order. With no routes at all, get() throws NoSuchElementException. A
                // method ending in "Roundrobin" searches the rotating list, so the search starts
                // at the current head.
                routeId = x.stream()
                        .filter(id -> !overlaps.containsKey(id))
                        .findFirst().orElseGet(() -> overlaps.entrySet().stream()
                                .reduce((a, b) -> a.getValue() < b.getValue() ? a : b)
                                .map(e -> e.getKey()).get());
            } else {
                // Picks a uniformly random route; an empty route list makes get throw
                // IndexOutOfBoundsException.
                routeId = routeIds.get((int) (Math.random() * routeIds.size()));
            }
            // The list rotates after every transport, whatever the method. Routes A, B, C are used
            // as A, B, C, A, and so on.
            roundRobin.add(roundRobin.poll());
            // from stays null if the from-agreement has no default-hours midpoint, and such
            // transports are left unplanned.
            if (from != null && routeId != null) {
                LocalDate date = routeId.date();
                // One random demander id is shared by both visits of the transport, which ties
                // them together.
                String demander = UUID.randomUUID().toString();
                // Update to time
                from = ServiceTransportUtil.addTransportRelation(t.getFrom(), t.getTo(), demander, properties, visits, date, from, routeId.routeId(), new TransportUtil(geoDistanceService, propertyService), ServiceAgreement::getDuration);

                // Update To time based on information in the service agreement
                DayOfWeek dayOfWeek = DayOfWeek.getDayOfWeek(date.getDayOfWeek());
                // A start stored in the to-agreement's originalPlanning for this weekday wins over
                // the computed one.
                from = Optional.ofNullable(getFrom(t.getTo(), dayOfWeek)).orElse(from);

                WhenDate when = new WhenDate(date, from, t.getTo().getDuration());
                ServiceVisit to = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, demander, t.getTo().getCustomer(), t.getTo(), routeId.routeId(), when, properties, Version.getNullVersion());
                visits.add(to);
                redistributedVisits.addAll(visits);
                // The first visit created is the from side and the to visit added just above is
                // second, matching the order used on the solver path.
                serviceTransports.add(new ServiceTransport(visits.get(0), visits.get(1)));
            }
        });

        Map<String, String> measurements = new HashMap<>();
        PlanningOperation operation = PlanningOperation.getOperation(command, planningOperationService);
        List<DayRouteHeader> dayRouteHeaders = dayRoutes.stream().map(DayRoute::getDayRouteHeader).toList();
        transportPlanningMeasures.forEach((id, pm) -> {
            if(pm.enabled()) {
                measurements.put(id, Integer.toString(pm.calculate(_profile, dayRouteHeaders, null, serviceTransports, null)));
            }
        });

        // The heuristic has no score, so null is passed where the solver path passes its formatted
        // score.
        return getPlanningSuggestion(getPlanningJob(command, _profile), redistributedVisits, started, null, measurements);
    }

    /**
     * Resolves the agreement ids and keeps only those found, active today and holding transport
     * constraints. Each one is paired with the first agreement its constraints reference. A
     * referenced agreement that cannot be resolved makes Optional.map return empty, and the pair
     * is dropped. Pairs are sorted by ascending earliest start.
     */
    private List<TransportAgreement> getTransportAgreements(Set<String> serviceAgreements) {
        List<TransportAgreement> transports = serviceAgreements.stream()
                .map(serviceAgreementService::getResource)
                .filter(Objects::nonNull)
                .filter(sa -> sa.isActiveOn(LocalDate.now()))
                .filter(TransportRelationUtil::hasTransportConstraints)
                .map(me -> {
                    Optional<ServiceAgreement> oPartner = TransportRelationUtil.getTransportConstraints(me)
                            .stream()
                            .map(ResourceReference::getReferenceId)
                            .findFirst()
                            .map(serviceAgreementService::getResource);
                    if (oPartner.isPresent()) {
                        ServiceAgreement partner = oPartner.get();
                        if (me.getGeoLocation() != null && partner.getGeoLocation() != null) {
                            // The partner is the first argument and the constrained agreement the
                            // second, so the partner is the from side of the transport.
                            return new TransportAgreement(partner, me, geoDistanceService);
                        } else {
                            // Pairs missing a geolocation on either side are skipped, and both
                            // descriptions are written to standard error.
                            System.err.println("1: " + me.getDescription());
                            System.err.println("2: " + partner.getDescription());
                        }
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .sorted((a, b) -> Integer.compare(a.getEarliestStart(), b.getEarliestStart()))
                .collect(Collectors.toList());
        return transports;
    }
}
