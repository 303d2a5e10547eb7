/*
 * Finds the cheapest place to insert one new visit for a service agreement into the routes of a
 * planning job. Each route is first compacted using expected times. Then, for every route with
 * parent visits, a new visit is tried at each position in turn and compacted again. Each try is
 * priced as the change in compaction and transport cost, plus a new-employee cost, minus a reward
 * for sitting next to the same customer. The cheapest route is taken in its compacted form with
 * its child visits appended, other routes pass through unchanged, and a Completed suggestion
 * carries the cost.
 */
package dk.jalrolix.dispatch.planning.handlers;

import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.activity.TransportDayRouteUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.command.CommandState;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.planning.PlanningOperationService;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.PlanningProfileService;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.planning.PlanningUtil;
import dk.jalrolix.dispatch.planning.command.PlanningDayRouteCommand;
import dk.jalrolix.dispatch.planning.impl.PlanningJobCalendar;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.servicevisit.ServiceVisitValidator;
import dk.jalrolix.dispatch.visitprofile.VisitProfile;
import dk.jalrolix.dispatch.visitprofile.VisitProfileUtil;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class PlanVisitCommandHandler extends CalendarPlanningCommandHandler {

    /**
     * Loads the agreement whose new visit is being placed.
     */
    private ServiceAgreementService serviceAgreementService;
    private VisitProfileUtil visitProfileUtil;

    public PlanVisitCommandHandler(Rota rota, ServiceAgreementService serviceAgreementService,
                                   RouteCalendar routeCalendar, RouteService routeService,
                                   DayRouteService dayRouteService,
                                   CommandService commandService,
                                   PlanningProfileService planningProfileService,
                                   TransportDayRouteUtil transportUtil, ServiceVisitValidator serviceVisitValidator,
                                   VisitProfileUtil visitProfileUtil, PropertyService propertyService, ValidationService validationService,
                                   PlanningOperationService planningOperationService, PlanningUtil planningUtil) {
        super(rota, routeCalendar, routeService, dayRouteService, serviceVisitValidator, planningProfileService,
                planningOperationService, commandService, transportUtil, propertyService, planningUtil,
                validationService);
        this.serviceAgreementService = serviceAgreementService;
        this.visitProfileUtil = visitProfileUtil;
    }

    @Override
    protected Future<Void> planVisits(Command command, PlanningProfile profile, Consumer<PlanningSuggestion> consumer) {
        Instant started = Instant.now();

        PlanningJobCalendar planningJob = getPlanningJob(command, profile);

        Set<String> serviceAgreementIds = PlanningDayRouteCommand.getServiceAgreementIds(command);
        // Only the first id in the set's iteration order is used; an empty set makes get() throw
        // NoSuchElementException.
        ServiceAgreement sa = serviceAgreementIds.stream()
                .map((String id) -> serviceAgreementService.getResource(id))
                .findFirst().get();

        Map<DayRouteHeader, List<ServiceVisit>> visitsByRoute = planningJob.getVisitsByRoute();
        Map<DayRouteHeaderId, DayRouteHeader> dayRouteHeaders = visitsByRoute.keySet().stream().collect(Collectors.toMap(DayRouteHeader::getDayRouteHeaderId, h -> h));
        Map<DayRouteHeaderId, List<ServiceVisit>> dayRouteVisits = new HashMap<>();

        // Routes whose compaction returns null are left out of dayRouteVisits and so are never
        // candidates, but their visits still pass through at the end. Child visits are taken from
        // the original list and appended after the compacted ones.
        visitsByRoute.forEach((header, visits) -> {
            List<ServiceVisit> expectedVisits = setExpectedWhen(visits);
            List<ServiceVisit> compactedVisits = doCompactVisits(planningJob, header, expectedVisits, false);
            if (compactedVisits != null) {
                List<ServiceVisit> visitsWithChildren = new LinkedList<>(compactedVisits);
                visitsWithChildren.addAll(visits.stream().filter(ResourceFamilyUtil::isChild).toList());

                dayRouteVisits.put(header.getDayRouteHeaderId(), visitsWithChildren);
            }
        });

        // Employees assigned to a route in the job but not among the customer's visit-profile
        // grouping ids; placing the visit on their route adds the new-employee cost.
        Set<String> newEmployees = getNewEmployees(dayRouteHeaders.values(), visitProfileUtil, planningUtil.getVisitProfileProvider().apply(sa.getCustomerId()));

        // If no candidate compacts successfully, minRoute stays null, minVisits stays empty and
        // minCost stays Double.MAX_VALUE. Every route's visits are then passed through unchanged,
        // and the suggestion reports that maximum as its cost text.
        DayRouteHeaderId minRoute = null;
        double minCost = Double.MAX_VALUE;
        List<ServiceVisit> minVisits = List.of();

        for(var e : dayRouteVisits.entrySet()) {
            var routeId = e.getKey();
            var allVisits = e.getValue();

            var noChildren = allVisits.stream()
                    .filter(v -> !ServiceVisitFamilyUtil.isChild(v))
                    .toList();

            if (noChildren.isEmpty()) {
                continue;
            }

            var dr = dayRouteHeaders.get(routeId);
            TransportDayRouteUtil transportUtil = this.transportUtil.getInstance(dr, allVisits);

            List<Double> originalCostL = new LinkedList<>();

            // doCompactVisits reports its cost through the callback; only the first reported value
            // is read.
            doCompactVisits(planningJob, dr, noChildren, false, originalCostL::add);
            // Baseline price of the route without the new visit. Each candidate below is priced as
            // a difference from it, so a negative cost means the insertion is cheaper than leaving
            // the route alone.
            double originalCost = originalCostL.get(0) + transportUtil.getTransport() * profile.getTransportCost();

            // n parent visits give n + 1 positions: before the first visit, between each pair, and
            // after the last.
            for (int i = 0; i <= noChildren.size(); i++) {
                List<ServiceVisit> target = new LinkedList<>(noChildren);

                double poolCusotmerVisitReward = 0.0;
                // The reward applies when the visit before the insertion point belongs to the
                // agreement's customer. For i = 0 the first visit is checked instead, so positions
                // 0 and 1 both test visit 0.
                if (noChildren.get(Math.max(0, i - 1)).getCustomerId().equals(sa.getCustomerId())) {
                    poolCusotmerVisitReward = profile.getPoolCustomerVisitsReward();
                }

                // Places the start one unit off a neighbour. With starts 480, 540 and 600, i = 0
                // gives 479 and i = 2 gives 541, just after visit 1.
                int from = i == 0 ? noChildren.get(0).when().getFrom() - 1 : noChildren.get(i - 1).when().getFrom() + 1;
                WhenDate when = new WhenDate(routeId.date(), from, sa.getDuration());

                ServiceVisit v = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, UUID.randomUUID().toString(),
                                                                        sa.getCustomer(), sa, routeId.routeId(), when, Map.of(), Version.getNullVersion());

                target.add(i, v);

                List<Double> costL = new LinkedList<>();
                var compacted = doCompactVisits(planningJob, dr, target, false, costL::add);
                if (compacted != null) {
                    // transportUtil is rebound to the candidate's compacted list. The baseline was
                    // computed before this loop, so rebinding does not change it.
                    transportUtil = transportUtil.getInstance(dr, compacted);
                    double transportCost = transportUtil.getTransport() * profile.getTransportCost();
                    double newEmployeeCost = getEmployeeCost(profile, newEmployees, dr);

                    double cost = costL.get(0) + transportCost - originalCost + newEmployeeCost - poolCusotmerVisitReward;

                    // The strict comparison keeps the first candidate found when costs tie.
                    if (cost < minCost) {
                        minCost = cost;
                        minRoute = routeId;
                        minVisits = compacted;
                    }
                }
            }
        }

        DayRouteHeaderId mr = minRoute;

        // Holds the winning route's compacted visits, then its children, then every other route's
        // original visits, including routes that were never candidates.
        List<ServiceVisit> plannedVisits = new LinkedList<>(minVisits);
        plannedVisits.addAll(dayRouteVisits.getOrDefault(mr, List.of()).stream().filter(ServiceVisitFamilyUtil::isChild).toList());
        visitsByRoute.entrySet().stream().filter(x -> !x.getKey().getDayRouteHeaderId().equals(mr))
                .forEach(x -> plannedVisits.addAll(x.getValue()));

        consumer.accept(addProperties(getPlanningSuggestion(planningJob, plannedVisits, started, Double.toString(minCost)), command, CommandState.Completed));

        return CompletableFuture.completedFuture(null);
    }

    private Set<String> getNewEmployees(Collection<DayRouteHeader> dayRoutes, VisitProfileUtil visitProfileUtil, VisitProfile visitProfile) {
        // Distinct non-null employee ids assigned to the given routes, minus the grouping ids of
        // the customer's visit profile.
        Set<String> employeeByRoute = dayRoutes.stream()
                .map(DayRouteHeader::getAssignedEmployeeId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        Set<String> employees = new HashSet<>(employeeByRoute);
        employees.removeAll(visitProfile.getGroupingIds());

        return employees;
    }

    /**
     * Charged once per route, not per visit: the full new-employee cost if the route's assigned
     * employee is in the set, otherwise zero. A route with no employee costs zero because nulls
     * were filtered out of the set.
     */
    protected double getEmployeeCost(PlanningProfile profile, Set<String> newEmployees, DayRouteHeader route) {
        double profileCost = newEmployees.contains(route.getAssignedEmployeeId()) ? profile.getNewEmployeeCost() : 0;

        return profileCost;
    }
}
