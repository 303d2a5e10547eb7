/*
 * Flags rota-owned service visits whose service agreement requires qualifications that the working
 * employee may lack. The rota side is checked from the route and the service side from the visit's
 * day route header, both through missingQualificationUtil, and the pair of flags goes to
 * getViolation. Revalidation is triggered by route changes or deletion of rota visits, by employee
 * changes on routes or day route headers, and by qualification changes on day route headers,
 * service agreements and employees.
 */
package dk.jalrolix.dispatch.validation.virtualvisit;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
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

import java.util.LinkedList;
import java.util.List;

public class MissingQualification extends AbstractVirtualVisitValidator {

    private DayRouteService dayRouteService;
    private RouteService routeService;
    private MissingQualificationUtil missingQualificationUtil;

    public MissingQualification(DayRouteService dayRouteService, RouteService routeService, EmployeeService employeeService,
                                QualificationService qualificationService, PropertyService propertyService) {
        this.dayRouteService = dayRouteService;
        this.routeService = routeService;
        // The qualification helper is built here from the employee, qualification and property
        // services, so each validator instance owns its own helper.
        this.missingQualificationUtil = new MissingQualificationUtil(employeeService, qualificationService, propertyService);
    }

    @Override
    public boolean isValidationNeeded(RotaVisit prev, RotaVisit current) {
        // Note: Changes in deleted status is already handled
        return RotaVisitUtil.changeOfRoute(prev, current) || super.isValidationNeeded(prev, current);
    }

    @Override
    public boolean isValidationNeeded(Route prev, Route current) {
        return (DayRouteUtil.changeOfEmployee(prev, current));
    }

    @Override
    public boolean isValidationNeeded(DayRouteHeader prev, DayRouteHeader current) {
        // A day route header triggers revalidation when its employee changes or when the
        // qualifications it carries change.
        return (DayRouteUtil.changeOfEmployee(prev, current) ||
                QualificationUtil.qualificationsChanged(prev, current));
    }

    @Override
    public boolean isValidationNeeded(ServiceAgreement prev, ServiceAgreement current) {
        return QualificationUtil.qualificationsChanged(prev, current);
    }

    @Override
    public boolean isValidationNeeded(Employee prev, Employee current) {
        return QualificationUtil.qualificationsChanged(prev,current);
    }

    @Override
    public boolean includeResource(ServiceVisit visit) {
        // Qualification check is only performed if the service agreement requires a qualification
        return super.includeResource(visit) && visit.getServiceAgreement() != null &&
                (QualificationUtil.qualificationsNeeded(visit.getServiceAgreement()));
    }

    @Override
    public List<Violation> calculate(ServiceVisit visit) {
        List<Violation> violations = new LinkedList<>();
        if (this.includeResource(visit)) {
            // sa is non-null here, because includeResource has already rejected visits without a
            // service agreement.
            ServiceAgreement sa = visit.getServiceAgreement();

            Route route = routeService.getResource(visit.getRouteId());
            boolean hasRotaVisitViolation = missingQualificationUtil.hasRotaVisitViolation(route, sa);

            // Check the day route of the visit
            DayRouteHeader drh = dayRouteService.getDayRouteHeader(visit.getRouteId(), visit.when().getLocalDate());
            boolean hasServiceVisitViolation = missingQualificationUtil.hasServiceVisitViolation(drh, sa);


            Violation v = getViolation(visit, SubType.Visit_MissingQualification, hasServiceVisitViolation, hasRotaVisitViolation);

            if (v != null) violations.add(v);
        }
        return violations;
    }

}
