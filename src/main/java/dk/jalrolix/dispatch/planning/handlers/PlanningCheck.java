/*
 * Checks, before a planning run that spans more than one day route, whether the visits on the
 * source day routes can be placed on the target day routes at all. checkVisits collects the visits
 * the job would move. It flags those whose unapproved qualifications no assigned target employee
 * covers, and those with no allowed window that fits a target route's planning window. If any
 * flagged visit survives the stash filter, it sends one completed suggestion listing them and
 * returns false; otherwise it returns true.
 */
package dk.jalrolix.dispatch.planning.handlers;

import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandState;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningOperationService;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.planning.command.PlanningDayRouteCommand;
import dk.jalrolix.dispatch.planning.impl.RouteWhenProvider;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.TentativeFilter;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.planning.impl.PlanningJob;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PlanningCheck
{
    /**
     * The calendar supplies day routes with tentative data included, the route service tells stash
     * routes apart, and the validation service is handed to the handler's static checks.
     */
    private RouteCalendar routeCalendar;
    private ValidationService validationService;
    private RouteService routeService;

    public PlanningCheck(RouteCalendar routeCalendar, ValidationService validationService, RouteService routeService)
    {
        this.routeCalendar = routeCalendar;
        this.validationService = validationService;
        this.routeService = routeService;
    }

    /**
     * Returns true when planning may go ahead. The consumer receives at most one suggestion, and
     * only when false is returned.
     */
    public boolean checkVisits(PlanningJob<DayRouteHeader, ServiceVisit> planningJob, Consumer<PlanningSuggestion> consumer,
            CalendarPlanningCommandHandler abstractCommandHandler)
    {
        Command command = planningJob.getCommand();
        PlanningProfile profile = planningJob.getProfile();
        RouteWhenProvider routeWhenProvider = planningJob.getRouteWhenProvider();
        Set<DayRouteHeaderId> planFrom = PlanningDayRouteCommand.getDayRouteIdsToPlanFrom(command);
        Set<DayRouteHeaderId> planTo = PlanningDayRouteCommand.getDayRouteIdsToPlanOn(command);
        // A run that stays within one day route is never checked. That is the case when the
        // operation says so, or when the only source day route is also the only target.
        boolean isSingleRoute = PlanningOperation.isSingleRoute(command)
            || (planFrom.size() == 1 && planFrom.equals(planTo));
        PlanningOperation operation = planningJob.getOperation();
        if (isSingleRoute) return true;

        List<DayRoute> dayRoutes = planFrom.stream()
                .map(routeId -> routeCalendar.getDayRoute(routeId, TentativeFilter.include))
                .toList();
        // True when any target day route belongs to a stash route; this relaxes the final filter.
        boolean hasStash = planTo.stream().map(id -> routeService.<Route>getResource(id.routeId())).anyMatch(Route::isStash);

        List<ServiceVisit> allVisits = dayRoutes.stream().map(DayRoute::getVisits)
                .flatMap(Collection::stream).collect(Collectors.toList());
        // Built over every source visit before any filtering, and passed to each later check.
        ServiceVisitFamilyUtil familyUtil = ServiceVisitFamilyUtil.byCachedVisits(allVisits);

        // Only visits the job itself would plan are checked, and visits already sitting on a stash
        // route are left out.
        List<ServiceVisit> planningVisits = allVisits.stream()
                .filter(v -> planningJob.planVisit(v, familyUtil))
                .filter(v -> !routeService.getResource(v.getRouteId()).isStash())
                .toList();

        List<ServiceVisit> missingQualifications = missingQualifications(planTo, planningVisits, familyUtil, validationService);

        List<ServiceVisit> noAllowedWhen = hasNoAllowedWhen(planTo, planningVisits, familyUtil, routeWhenProvider, validationService, profile, operation);

        // The two lists can share visits. A visit is dropped only when its customer is not
        // internal, a stash is among the targets, the profile's stash cost is nonzero and the
        // visit's stash weight is nonzero. Duplicates are merged by id, keeping the first, so a
        // visit failing both checks counts once. The result follows map order, not input order.
        List<ServiceVisit> visits = Stream.concat(missingQualifications.stream(), noAllowedWhen.stream())
                .filter(v -> v.getCustomer().getType() == Customer.Type.Internal || !hasStash || profile.getStashCost() == 0 || profile.getStashWeight(v, familyUtil) == 0)
                .collect(Collectors.toMap(AbstractResource::getId, Function.identity(), (a, b) -> a)).values().stream().toList();

        if (!visits.isEmpty())
        {
            // The text is the flagged count over zero: three flagged visits give "3 / 0".
            consumer.accept(abstractCommandHandler.addProperties(
                    abstractCommandHandler.getPlanningSuggestion(planningJob, visits, Instant.now(), "" + visits.size() + (" / 0")),
                    command, CommandState.Completed));
            return false;
        }
        return true;
    }

    /**
     * A visit is flagged when none of its allowed windows fits on a relevant target route, with
     * each window widened on both sides by the profile's allowed deviation. A visit with no
     * allowed windows is always flagged. If the provider plans none of the targets, every unlocked
     * visit is flagged.
     */
    private List<ServiceVisit> hasNoAllowedWhen(Set<DayRouteHeaderId> planTo,
            List<ServiceVisit> allVisits, ServiceVisitFamilyUtil familyUtil, RouteWhenProvider routeWhenProvider,
            ValidationService validationService, PlanningProfile profile, PlanningOperation operation)
    {
        Map<DayRouteHeaderId, List<When>> dayRouteWhens = planTo.stream()
                .filter(id -> routeWhenProvider.planOnDayRoute(id))
                .collect(Collectors.toMap(Function.identity(), id -> routeWhenProvider.planWhen(id)));

        List<ServiceVisit> notAllowed = allVisits.stream()
                .filter(v -> !familyUtil.isLocked(v))
                .filter((ServiceVisit v) -> {
                    List<When> allowedWhens = CalendarPlanningCommandHandler.getAllowedWhen(v, familyUtil, validationService, operation);
                    int allowedDeviation = profile.getServiceAgreementAllowedDeviation();
                    return !allowedWhens.stream().anyMatch(allowedWhen -> {
                        When w = When.extend(allowedWhen, allowedDeviation, allowedDeviation);
                        return allowedOnRelevantRoutes(v, w, dayRouteWhens, familyUtil);
                    });
                })
                .toList();

        return notAllowed;
    }

    /**
     * Visits of non-internal customers may go on any target route; internal ones only on a target
     * day route of their own route. A null intersection means no overlap and is skipped. A window
     * fits when the overlap is at least the visit's duration: an overlap of 60 does not hold a
     * visit of duration 90.
     */
    private boolean allowedOnRelevantRoutes(ServiceVisit v, When w,
            Map<DayRouteHeaderId, List<When>> dayRouteWhens, ServiceVisitFamilyUtil familyUtil)
    {
        int duration = familyUtil.getDuration(v);
        boolean anyRoute = v.getCustomer().getType() != Customer.Type.Internal;
        return dayRouteWhens.entrySet().stream()
                .filter(e -> anyRoute || v.getRouteId().equals(e.getKey().routeId()))
                .flatMap(e -> e.getValue().stream())
                .map(e -> e.intersection(w))
                .filter(Objects::nonNull)
                .anyMatch(intersection -> intersection.getDuration() >= duration);
    }

    /**
     * Checks coverage against the union of all target employees' qualifications, not per route. A
     * visit needing A and B passes when one employee holds A and another holds B. Routes without
     * an employee add nothing. A visit with no unapproved qualifications is never flagged, because
     * containsAll of an empty list is true.
     */
    private List<ServiceVisit> missingQualifications(Set<DayRouteHeaderId> planTo,
            List<ServiceVisit> allVisits, ServiceVisitFamilyUtil familyUtil, ValidationService validationService)
    {
        Set<String> allQualifications = planTo.stream()
                .map(id -> routeCalendar.getDayRoute(id, TentativeFilter.include))
                .map(dr -> dr.getDayRouteHeader().getAssignedEmployee())
                .filter(Objects::nonNull)
                .map(QualificationUtil::getQualifications)
                .flatMap(Collection::stream)
                .map(ResourceReference::getReferenceId)
                .collect(Collectors.toSet());

        List<ServiceVisit> missingQualifications = allVisits.stream()
                .filter(v -> !allQualifications.containsAll(
                        CalendarPlanningCommandHandler.getUnApprovedQualifications(v, familyUtil, validationService).stream()
                        .map(ResourceReference::getReferenceId).toList()))
                .toList();
        return missingQualifications;
    }
}
