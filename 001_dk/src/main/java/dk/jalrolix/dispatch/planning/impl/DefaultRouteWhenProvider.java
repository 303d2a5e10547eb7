/*
 * Works out when a day route may be planned, and whether it may be planned at all. The class reads
 * a route's own time window, the day route's window and the assigned employee's final worktime,
 * and a feature flag sets which source wins. The static factory wraps any provider for one
 * command. It limits planning to the command's listed day routes and adds the time windows of
 * extra-time visits found on those routes in the calendar.
 */
package dk.jalrolix.dispatch.planning.impl;

import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.dutyroster.WorktimeFinalUtil;
import dk.jalrolix.dispatch.features.DecisionSupportFeature;
import dk.jalrolix.dispatch.planning.PlanningUtil;
import dk.jalrolix.dispatch.planning.command.PlanningDayRouteCommand;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.TentativeFilter;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class DefaultRouteWhenProvider implements RouteWhenProvider {

    private final PropertySetValueMonitor<Boolean> useEmployeeWorktime;
    private final RouteService routeService;
    private final DayRouteService dayRouteHeaderService;
    private final WorktimeFinalUtil worktimeFinalUtil;

    /**
     * Makes a fresh provider each time it is called. Nothing is cached or shared between the
     * instances it returns.
     */
    public static RouteWhenProvider getRouteProvider(PropertyService propertyService, RouteService routeService,
            DayRouteService dayRouteHeaderService, WorktimeFinalUtil worktimeFinalUtil) {
        return new DefaultRouteWhenProvider(propertyService, routeService, dayRouteHeaderService, worktimeFinalUtil);
    }

    public static RouteWhenProvider getRouteProvider(Command command, RouteWhenProvider routeWhenProvider) {
        return getRouteProvider(command, routeWhenProvider, null);
    }

    public static RouteWhenProvider getRouteProvider(Command command, RouteWhenProvider routeWhenProvider,
            RotaCalendar routeCalendar) {
        // A null command gives an empty set, and then planOnDayRoute leaves every decision to the
        // wrapped provider.
        var dayRouteIdsToPlanOn = command != null ? PlanningDayRouteCommand.getDayRouteIdsToPlanOn(command) : Set.<DayRouteHeaderId>of();
        // With no calendar there are no visits, so no extra time is added. The wrapper then
        // changes only which day routes may be planned on.
        var allVisits = routeCalendar == null ? List.<ServiceVisit>of() : dayRouteIdsToPlanOn.stream()
                .map(r -> routeCalendar.getDayRoute(r, TentativeFilter.include))
                .map(DayRoute::getVisits)
                .flatMap(Collection::stream)
                .toList();
        // The family helper is built from the same visit list, so each visit is judged for extra
        // time against the other visits of the planned day routes only.
        var serviceVisitfamilyUtil = ServiceVisitFamilyUtil.byCachedVisits(allVisits);

        // Keys are day route ids and values are the windows of that route's extra-time visits. A
        // route with no such visits has no key, so get returns null for it.
        var extraTime =
                allVisits.stream()
                        .filter(v -> PlanningUtil.isExtraTime(v, serviceVisitfamilyUtil))
                        .collect(Collectors.groupingBy(ServiceVisit::getDayRouteHeaderId,
                                Collectors.mapping(ServiceVisit::when, Collectors.toList())));

        return new RouteWhenProvider() {
            @Override
            public List<When> planWhen(DayRouteHeaderId id) {
                // Routes with no extra time return the wrapped provider's list unchanged.
                // Otherwise the base windows and the extra windows go through When.merge together.
                var whens = routeWhenProvider.planWhen(id);
                List<When> extras = extraTime.get(id);
                if (extras != null) {
                    whens = new LinkedList<>(whens); //may be immutable, so copy
                    whens.addAll(extras);
                    return When.merge(whens);
                }

                return whens;
            }

            @Override
            public boolean planOnDayRoute(DayRouteHeaderId id) {
                // A non-empty set is the full answer, and the wrapped provider is not asked.
                return dayRouteIdsToPlanOn.isEmpty()
                        ? routeWhenProvider.planOnDayRoute(id)
                        : dayRouteIdsToPlanOn.contains(id);
            }
        };
    }


    DefaultRouteWhenProvider(PropertyService propertyService, RouteService routeService,
            DayRouteService dayRouteHeaderService, WorktimeFinalUtil worktimeFinalUtil) {
        var featureMonitor = DecisionSupportFeature.getFeatureConfigurationMonitor(propertyService);
        // The monitor is read on every call, not here, so a property change affects later calls.
        // The parameter defaults to true.
        useEmployeeWorktime = featureMonitor.getBooleanParameterMonitor("useEmployeeWorktime", true);
        this.routeService = routeService;
        this.dayRouteHeaderService = dayRouteHeaderService;
        this.worktimeFinalUtil = worktimeFinalUtil;
    }

    @Override
    public List<When> planWhen(DayRouteHeaderId id) {
        // The route is loaded first because both the no-date case and the stash check need it.
        var route = routeService.getResource(id.routeId());

        // Without a date there is no day route to look up.
        if (id.date() == null) { //easiest case, just given
            return RouteUtil.getRouteWhen(route);
        }

        var dr = dayRouteHeaderService.getDayRouteHeader(id);
        var routeWhen = Optional.ofNullable(DayRouteUtil.getRouteWhen(dr));

        // Stash routes ignore employee worktime entirely.
        if (route.isStash()) { //stash routes - use route when or all day
            return routeWhen.orElse(List.of(When.ALL_DAY));
        }

        var employee = dr.getAssignedEmployee();

        // Empty when no employee is assigned or when the worktime lookup returns null.
        var employeeWhen =
                Optional.ofNullable(employee).map(e -> worktimeFinalUtil.getFinalWorktime(e, dr.getDate()));

        // Example: with the flag on, an employee with worktime supplies it. With no employee, the
        // day route window is used. If neither is present, the result is an empty list.
        if (useEmployeeWorktime.get()) {
            return employeeWhen.or(() -> routeWhen).orElse(List.of());
        } else {
            return routeWhen.or(() -> employeeWhen).orElse(List.of());
        }
    }

    @Override
    public boolean planOnDayRoute(DayRouteHeaderId id) {
        // Uses the same source choice as planWhen. With employee worktime on, a day route without
        // the employee's worktime falls back to its route window, as in planWhen.
        var route = routeService.getResource(id.routeId());
        // Returns before the day route header is loaded.
        if (route.isStash()) {
            return true; //stash routes can always be used
        }
        var dr = dayRouteHeaderService.getDayRouteHeader(id);

        if (useEmployeeWorktime.get()) {
            var employee = dr.getAssignedEmployee();
            // && binds before ||, so this reads as (employee assigned and worktime found) or day
            // route window present.
            return (employee != null)
                    && (worktimeFinalUtil.getFinalWorktime(employee, dr.getDate()) != null)
                    || DayRouteUtil.getRouteWhen(dr) != null;
        } else {
            // With the flag off, only the day route window is checked here.
            return DayRouteUtil.getRouteWhen(dr) != null;
        }
    }

}
