/*
 * Flags a rota visit when the route it runs on cannot meet the qualifications its service
 * agreement needs. Only visits whose agreement needs qualifications are considered. The route is
 * fetched by id from the route service, and the decision is left to a shared helper that also uses
 * the employee, qualification and property services. Re-checks follow a visit's route or anchor
 * date changing, a route's employee or qualifications changing, or qualification changes on an
 * agreement or employee.
 */
package dk.jalrolix.dispatch.validation.rotavisit;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.qualifications.QualificationService;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.impl.MissingQualificationUtil;
import dk.jalrolix.dispatch.validation.impl.ViolationImpl;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class MissingQualification extends AbstractRotaVisitValidator {

    private final RouteService routeService;

    private MissingQualificationUtil missingQualificationUtil;

    public MissingQualification(RouteService routeService, EmployeeService employeeService,
            QualificationService qualificationService, PropertyService propertyService) {
        this.routeService = routeService;
        // The helper is built here from the injected services and kept for the validator's
        // lifetime.
        missingQualificationUtil = new MissingQualificationUtil(employeeService, qualificationService, propertyService);
    }

    @Override
    public boolean isValidationNeeded(RotaVisit prev, RotaVisit current) {
        // This replaces the inherited time-slot rule. A changed time on the same route and anchor
        // date does not trigger a re-check here.
        return RotaVisitUtil.changeOfRoute(prev, current)
                || RotaVisitUtil.changeOfAnchorDate(prev, current);
    }

    @Override
    public boolean isValidationNeeded(Route prev, Route current) {
        // A new employee on the route can change which qualifications are available, as can a
        // change to the route's own qualifications.
        return DayRouteUtil.changeOfEmployee(prev, current)
                || QualificationUtil.qualificationsChanged(prev, current);
    }

    @Override
    public boolean isValidationNeeded(ServiceAgreement prev, ServiceAgreement current) {
        return QualificationUtil.qualificationsChanged(prev, current);
    }

    @Override
    public boolean isValidationNeeded(Employee prev, Employee current) {
        return QualificationUtil.qualificationsChanged(prev, current);
    }

    @Override
    public boolean includeResource(RotaVisit visit) {
        // A missing agreement, or one needing no qualifications, leaves the visit out.
        return super.includeResource(visit)
                && Optional.ofNullable(visit.getServiceAgreement())
                           .map(QualificationUtil::qualificationsNeeded)
                           .orElse(false);
    }

    @Override
    public List<Violation> calculate(RotaVisit visit) {
        List<Violation> violations = new LinkedList<>();
        ServiceAgreement sa = visit.getServiceAgreement();
        // The route is resolved from the visit's route id on every call, so the current route
        // state is used.
        Route route = routeService.getResource(visit.getRoute());
        boolean missing = missingQualificationUtil.hasRotaVisitViolation(route, sa);
        if (missing) {
            // A single violation per visit, dated by the anchor date.
            Violation vi = new ViolationImpl(
                    SubType.RotaVisit_MissingQualification, visit.getId(), getDate(visit));
            violations.add(vi);
        }
        return violations;
    }

}
