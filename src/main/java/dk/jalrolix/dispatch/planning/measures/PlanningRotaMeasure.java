/*
 * Lets a calendar-day measure be computed for rota visits. Each planned rota visit becomes a
 * repeated visit, which is expanded into concrete service visits for every day of a fixed window
 * starting today. Those visits are handed, with matching day-route headers, to the wrapped
 * measure, whose number is returned as is. The employee, service-agreement and route services are
 * used only for this expansion.
 */
package dk.jalrolix.dispatch.planning.measures;

import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RepeatedServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderFactory;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.LocalDate;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class PlanningRotaMeasure implements PlanningMeasure<Route, RotaVisit>
{
    private EmployeeService employeeService;
    private ServiceAgreementService serviceAgreementService;
    private RouteService routeService;
    /**
     * The calendar measure that receives the expanded visits and computes the actual value.
     */
    private PlanningMeasure<DayRouteHeader, ServiceVisit> measure;

    public PlanningRotaMeasure(PlanningMeasure<DayRouteHeader, ServiceVisit> measure, EmployeeService employeeService, ServiceAgreementService serviceAgreementService,
            RouteService routeService)
    {
        this.measure = measure;
        this.employeeService = employeeService;
        this.serviceAgreementService = serviceAgreementService;
        this.routeService = routeService;
    }

    @Override
    public boolean enabled()
    {
        return true;
    }

    @Override
    public int calculate(PlanningProfile profile, Collection<Route> routes, List<RotaVisit> originalVisits, List<RotaVisit> plannedVisits, List<RotaVisit> cheatedVisits)
    {
        // The last list is passed on, but the helper never forwards it to the wrapped measure.
        return calculate(measure, profile, routes, originalVisits, plannedVisits, cheatedVisits);
    }

    protected int calculate(PlanningMeasure<DayRouteHeader, ServiceVisit> measure, PlanningProfile profile, Collection<Route> routes, List<RotaVisit> originalVisits,
            List<RotaVisit> plannedVisits, List<RotaVisit> stashedVisits)
    {
        // expand the rota visits into calendar visits for each day in the period
        int days = 42;
        // Family lookups during expansion see only the planned rota visits.
        RotaVisitFamilyUtil rotaFamilyUtil = RotaVisitFamilyUtil.byCachedVisits(plannedVisits);
        List<DayRouteHeader> dayRoutes = new LinkedList<>();
        List<ServiceVisit> calendarVisits = new LinkedList<>();
        // Routes are keyed by id; a duplicate route id makes toMap throw.
        Map<String, Route> headers = routes.stream().collect(Collectors.toMap(AbstractResource::getId, Function.identity()));
        // Only routes that have planned visits are expanded, so a route without visits produces no
        // day-route headers.
        Map<String, List<RepeatedServiceVisit>> visitsByRoute = plannedVisits.stream()
                .map(RepeatedServiceVisit::createRepeatedVisit)
                .collect(Collectors.groupingBy(v -> v.getRouteId()));
        // datesUntil excludes its end, so the window is today plus the next 41 days, 42 dates in
        // all. Each date adds one header per route that has visits.
        visitsByRoute.forEach((routeId, list) -> LocalDate.now().datesUntil(LocalDate.now().plusDays(days)).forEach(d -> {
            Route r = headers.get(routeId);
            // The route's default employee is looked up when one is set; otherwise the header is
            // created with a null employee.
            Employee e = Optional.ofNullable(r.getDefaultEmployee()).map(employeeService::getResource).orElse(null);
            dayRoutes.add(DayRouteHeaderFactory.createDayRouteHeader(r, d, e, true));
            // Each repeated visit is turned into the visit for date d, and visits marked deleted
            // are dropped before they reach the measure.
            List<ServiceVisit> visits = list.stream()
                    .map(v -> v.getServiceVisit(d, serviceAgreementService, routeService, null, rotaFamilyUtil))
                    .filter(v -> !v.isDeleted())
                    .toList();
            calendarVisits.addAll(visits);
        }));

        // Original and stashed lists are passed empty. The wrapped measure therefore sees only the
        // expanded planned visits, and any part of it that reads originals or stashed visits finds
        // none.
        return measure.calculate(profile, dayRoutes, List.of(), calendarVisits, List.of());
    }
}
