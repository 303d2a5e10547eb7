/*
 * Exchanges a planning problem with an outside solver in two rounds, using JSON stored as
 * properties on a planning suggestion. On the first call for a profile, the handler builds a
 * solver problem from the planning job. It writes the problem's routes, visits and cost profile
 * into an "export" property and marks the command Initiated. When the suggestion later carries an
 * "import" property, each visit's planned route and time is decoded, and getSolution rebuilds the
 * visit list, which is sent with state Completed. Malformed JSON or an unknown visit id in the
 * import marks the command Failed instead.
 */
package dk.jalrolix.dispatch.planning.handlers;

import dk.jalrolix.dispatch.activity.TransportDayRouteUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitTimeRelationUtil;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.command.CommandState;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.encoding.EncoderFactory;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningOperationService;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.PlanningProfileService;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.planning.PlanningUtil;
import dk.jalrolix.dispatch.planning.impl.PlanningJobCalendar;
import dk.jalrolix.dispatch.planning.impl.PlanningSuggestionImpl;
import dk.jalrolix.dispatch.planning.optaplanner.OptaRoute;
import dk.jalrolix.dispatch.planning.optaplanner.OptaSolution;
import dk.jalrolix.dispatch.planning.optaplanner.OptaSolverCalendar;
import dk.jalrolix.dispatch.planning.optaplanner.OptaSubRoute;
import dk.jalrolix.dispatch.planning.optaplanner.OptaVisit;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.servicevisit.ServiceVisitValidator;
import dk.jalrolix.dispatch.visitprofile.VisitProfileEmployeesUtil;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalCommandHandler extends CalendarPlanningCommandHandler {

    /**
     * Built once per handler from the injected services; it turns a planning job into the route
     * and visit model that the export serialises.
     */
    private OptaSolverCalendar builder;

    public ExternalCommandHandler(Rota rota, ServiceAgreementService serviceAgreementService, RouteCalendar routeCalendar, RouteService routeService,
                                  DayRouteService dayRouteService,
                                  CommandService commandService,
                                  PlanningProfileService planningProfileService,
                                  TransportDayRouteUtil transportUtil, ServiceVisitValidator serviceVisitValidator,
                                  GeoDistanceService geoDistanceService, PropertyService propertyService, VisitProfileEmployeesUtil visitProfileUtil,
                                  ValidationService validationService, PlanningOperationService planningOperationService, PlanningUtil planningUtil) {
        super(rota, routeCalendar, routeService, dayRouteService, serviceVisitValidator, planningProfileService,
                planningOperationService, commandService, transportUtil, propertyService, planningUtil, validationService);

        ServiceVisitTimeRelationUtil timeRelationUtil = new ServiceVisitTimeRelationUtil(rota, serviceAgreementService);

        builder = new OptaSolverCalendar(
                propertyService,
                transportUtil,
                routeCalendar,
                routeService,
                visitProfileUtil,
                timeRelationUtil,
                validationService,
                planningUtil);
    }
    /**
     * Every time window in the export (original, allowed and expected) is rendered through this as
     * an hour interval text.
     */
    private Function<When, String> formatWhen = (When w) -> w.toHourInterval();

    @Override
    protected  Future<Void> planVisits(Command command, PlanningProfile profile, Consumer<PlanningSuggestion> consumer) {
        PlanningJobCalendar planningJob = getPlanningJob(command, profile);
        // The problem is set up before the branch below, so it is built on every call, even when
        // only an import is read.
        OptaSolution problem = builder.setupProblem(planningJob);

        Instant started = Instant.now();
        // Reuses the suggestion already attached to the command under this profile's id, so a
        // later call sees the export or import written earlier. With none, it starts from an empty
        // suggestion with "0" as the value that the other handler fills with its computed cost.
        var suggestion = PlanningSuggestion.getPlanningSuggestions(command, jsonUtil).stream()
                .filter(ps -> ps.getId().equals(profile.getId()))
                .findFirst()
                .orElseGet(() -> getPlanningSuggestion(planningJob, Arrays.asList(), started, "0"));

        try {
            // An import takes precedence over an export. If an export exists without an import,
            // neither branch runs and the consumer is never called, so the command keeps its
            // current state.
            if (suggestion.getProperty("import") != null) {
                JSONObject json = new JSONObject(suggestion.getProperty("import"));
                Map<String, Map<String, When>> solution = new HashMap<>();

                JSONObject visits = json.getJSONObject("visits");
                for (Iterator<String> it = visits.keys(); it.hasNext(); ) {
                    String id = it.next();
                    JSONObject v = visits.getJSONObject(id);

                    // getString throws JSONException when plannedRoute or plannedWhen is missing,
                    // which the catch below turns into Failed.
                    String route = v.getString("plannedRoute");
                    When when = EncoderFactory.getEncoder(When.class).newEncoder().decode(v.getString("plannedWhen"));

                    // Groups imported times by route id and then by visit id, the shape
                    // getSolution expects.
                    solution.computeIfAbsent(route, x -> new HashMap<>()).put(id, when);
                }

                var planned = getSolution(planningJob, solution);

                suggestion = getPlanningSuggestion(planningJob, planned, started, "0");
                consumer.accept(addProperties(suggestion, command, CommandState.Completed));
            }
            else if (suggestion.getProperty("export") == null) {
                JSONObject json = new JSONObject();

                json.put("routes", routeToJson(problem.getRoutes()));

                json.put("visits", visitsToJson(problem.getVisits()));

                json.put("profile", profileToJson(profile));

                // The existing properties are copied so the export is added beside them. Keeping
                // the suggestion id lets the lookup by profile id find this suggestion on the next
                // call.
                Map<String, String> properties = new HashMap<>(suggestion.getProperties());
                properties.put("export", json.toString());

                var exportSuggestion = new PlanningSuggestionImpl(suggestion.getId(), properties, suggestion.getVersion());
                consumer.accept(addProperties(exportSuggestion, command, CommandState.Initiated));
            }
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            consumer.accept(addProperties(suggestion, command, CommandState.Failed));
        }

        // All work is done synchronously, so the returned future is already complete.
        return CompletableFuture.completedFuture(null);
    }


    /**
     * Rebuilds the job's visits from an imported plan mapping route id to visit id to time. The
     * result is built only from two groups. The first is original visits on a route named in the
     * plan that the operation would plan and that are locked; these are kept as they are. The
     * second is one inserted visit per imported id, built from that id's family head. Original
     * visits on routes absent from the plan, or unlocked ones, are not carried over.
     */
    public List<ServiceVisit> getSolution(PlanningJobCalendar planningJob, Map<String, Map<String, When>> solution) {
        PlanningOperation operation = planningJob.getOperation();

        List<ServiceVisit> originalVisits = planningJob.getVisitsByRoute().values().stream()
                .flatMap(Collection::stream)
                .toList();

        // Imported visit ids are resolved against the family heads of the job's original visits.
        Map<String, ServiceVisit> familyHeads = ServiceVisitFamilyUtil.getFamilyHeads(originalVisits);
        ServiceVisitFamilyUtil util = ServiceVisitFamilyUtil.byCachedVisits(originalVisits);

        var lockedVisits = originalVisits.stream()
                .filter(v -> solution.containsKey(v.getRouteId())
                        && planVisit(operation, v, util, x -> true)
                        && PlanningOperation.isLocked(operation, v, util));

        var movedVisits = solution.entrySet().stream()
                .map(e -> {
                    String route = e.getKey();
                    Map<String, When> visitWhens = e.getValue();

                    return visitWhens.entrySet().stream()
                            .map(ex -> {
                                var familyHead = familyHeads.get(ex.getKey());
                                // One unknown id aborts the whole import. Because the streams are
                                // lazy, the throw happens during the final toList and is caught in
                                // planVisits.
                                if (familyHead == null) {
                                    throw new IllegalArgumentException("Unknown family head: " + ex.getKey());
                                }
                                // Only the start is taken from the import; a null time falls back
                                // to the head's own when. The date comes from the head and the
                                // length from the family util. For example, an imported interval
                                // starting at 480 for a head whose family duration is 30 becomes
                                // 480 to 510 on the head's date, whatever length the imported
                                // interval had.
                                When w = Optional.ofNullable(ex.getValue()).orElse(familyHead.when());
                                WhenDate when = new WhenDate(familyHead.getDate(), new When(w.getFrom(), util.getDuration(familyHead)));

                                return createInsertedVisit(familyHead, route, when, Map.of());
                            });
                })
                .flatMap(Function.identity());

        return Stream.concat(lockedVisits, movedVisits).toList();
    }

    /**
     * Serialises the profile's cost weights and limits. The JSON is returned as text, so in the
     * export the profile appears as a string value rather than as a nested object.
     */
    private Object profileToJson(PlanningProfile profile) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("name", profile.getName());

        json.put("costPerMinTransport", profile.getTransportCost());
        json.put("costPerKmTransport", profile.getDistanceInKilometersCost());
        json.put("costPerMinIdle", profile.getIdleCost());

        json.put("costStartPause", profile.getStartPausCost());
        json.put("costMoveToStash", profile.getStashCost());
        json.put("limitStartPause", profile.getMinimumPauseMinutes());
        json.put("costAssignNewEmployee", profile.getNewEmployeeCost());

        json.put("costDifferentVisitOrder", profile.getDifferentOrderCost());
        json.put("costDifferentRoute", profile.getDifferentRouteCost());
        json.put("costCustomerOnSeveralRoutes", profile.customerOnSeveralRoutes());
        json.put("rewardPoolCustomerVisits", profile.getPoolCustomerVisitsReward());

        json.put("costPerMinDeviationFromLocked", profile.getLockedWhenDeviationPrMinuteCost());
        json.put("limitDeviationFromLocked", profile.getLockedWhenAllowedDeviation());

        json.put("costPerMinDeviationFromAllowed", profile.getServiceAgreementDeviationPrMinuteCost());
        json.put("limitDeviationFromAllowed", profile.getServiceAgreementAllowedDeviation());

        json.put("costPerMinDeviationFromExpected", profile.getExpectedWhenDeviationPrMinuteCost());
        json.put("limitDeviationFromExpected", profile.getExpectedWhenAllowedDeviation());
        json.put("costExceedLimitDeviationFromExpected", profile.getExpectedWhenAllowedDeviationInform());

        return json.toString();
    }

    /**
     * Writes one entry per solver visit, keyed by visit id, holding the constant data the solver
     * keeps for it, with its duration and all time windows rendered through formatWhen.
     */
    private Object visitsToJson(List<OptaVisit> visits) throws JSONException {
        JSONObject json = new JSONObject();

        for (OptaVisit v : visits) {
            var visit = new JSONObject();
            OptaVisit.Constants d = v.getData();

            visit.put("customerId", d.customerId());
            visit.put("duration", v.getServiceDuration());

            visit.put("originalRoute", d.originalRoute());
            visit.put("originalWhen", formatWhen.apply(d.originalWhen()));

            visit.put("allowedWhens", new JSONArray(d.allowedWhen().stream().map(formatWhen::apply).toList()));

            visit.put("expectedWhen", formatWhen.apply(d.expectedWhen()));

            visit.put("location", geoLocationToJson(d.location()));

            visit.put("newEmployees", new JSONArray(d.newEmployees()));

            visit.put("allowedRoutes", d.qualificationRoutes());
            visit.put("lockedRoute", d.hardcodedToRoute());
            visit.put("lockedWhen", d.locked());
            visit.put("parkingTime", d.parkingTime());
            visit.put("stashWeight", d.stashWeight());

            json.put(v.getId(), visit);
        }

        return json;
    }

    /**
     * Keys each route by its composed day-route id. The display name is found by extracting the
     * plain route id from that composed id and looking up the route resource.
     */
    private JSONObject routeToJson(List<OptaRoute> routes) throws JSONException {
        JSONObject json = new JSONObject();

        for (OptaRoute r : routes) {
            var route = new JSONObject();
            route.put("name", routeService.getResource(DayRouteHeader.getComposedIdRouteId(r.getId())).getName());
            route.put("isStash", r.isStash());
            route.put("employee", r.getEmployee());
            route.put("subroutes", subrouteToJson(r.getSubRoutes()));
            route.put("transportMode", r.getTransportMode());

            json.put(r.getId(), route);
        }

        return json;
    }

    /**
     * Subroutes keep the order of the given list; each entry carries departure and arrival times
     * and positions.
     */
    private JSONArray subrouteToJson(List<OptaSubRoute> subRoutes) throws JSONException {
        List<JSONObject> array = new LinkedList<>();
        for (OptaSubRoute sr : subRoutes) {
            JSONObject subroute = new JSONObject();

            subroute.put("departureTime", sr.getDepartureTime());
            subroute.put("arrivalTime", sr.getArrivalTime());

            subroute.put("departureLocation", geoLocationToJson(sr.getLocationDeparture()));
            subroute.put("arrivalLocation", geoLocationToJson(sr.getLocationArrival()));

            array.add(subroute);
        }
        return new JSONArray(array);
    }

    private JSONObject geoLocationToJson(GeoLocation l) throws JSONException {
        // A null or ungeolocated location yields null, and org.json's put removes a key given a
        // null value, so such visits and subroutes simply lack that location key.
        if (l != null && l.isGeoLocated()) {
            var json = new JSONObject();
            json.put("latitude", l.getPosition().getLatitude());
            json.put("longitude", l.getPosition().getLongitude());

            return json;
        }

        return null;
    }
}
