/*
 * Flags a visit when MissingQualificationUtil finds that the day route for the visit's date does
 * not meet the qualifications its service agreement needs. The rule is re-run on a route change or
 * on the base visit triggers. It also re-runs when the employee or qualifications change on a day
 * route header or route, and when qualifications change on the agreement or on an employee. Only
 * visits whose agreement needs qualifications are included.
 */
package dk.jalrolix.dispatch.validation.servicevisit;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.qualifications.QualificationService;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.impl.MissingQualificationUtil;
import dk.jalrolix.dispatch.validation.impl.ViolationImpl;

import java.util.LinkedList;
import java.util.List;

/**
 * Rule which triggers if it is detected that a route assigned to an employee does not
 * fulfill the qualification requirements for a service agreement
 * 
 */
public class MissingQualification extends AbstractServiceVisitValidator {
    private final DayRouteService dayRouteService;
    private MissingQualificationUtil missingQualificationUtil;

    public MissingQualification(DayRouteService dayRouteService,
            EmployeeService employeeService, RouteService routeService, 
            QualificationService qualificationService, PropertyService propertyService) {
        this.dayRouteService = dayRouteService;
        // The util receives the employee, qualification and property services and does the actual
        // comparison for each visit.
        missingQualificationUtil = new MissingQualificationUtil(employeeService,
                qualificationService, propertyService);
    }

    @Override
    public boolean isValidationNeeded(ServiceVisit prev, ServiceVisit current) {
        // Adds a move to another route to the base triggers of owner change and when change.
        return ServiceVisitUtil.changeOfRoute(prev, current) || super.isValidationNeeded(prev, current);
    }

    @Override
    public boolean isValidationNeeded(DayRouteHeader prev, DayRouteHeader current) {
        // The day route header for a date can change its employee or its own qualifications, and
        // either can alter the result.
        return DayRouteUtil.changeOfEmployee(prev, current) ||
                QualificationUtil.qualificationsChanged(prev, current);
    }
    
    @Override
    public boolean isValidationNeeded(Route prev, Route current) {
        // The same two tests are applied to the route as to the day route header.
        return DayRouteUtil.changeOfEmployee(prev, current) ||
                QualificationUtil.qualificationsChanged(prev, current);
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
    public boolean includeResource(ServiceVisit visit) {
        // Visits whose agreement needs no qualifications are skipped before any day route lookup.
        return super.includeResource(visit) && 
                QualificationUtil.qualificationsNeeded(visit.getServiceAgreement());
    }

    @Override
    public List<Violation> calculate(ServiceVisit visit) {
        List<Violation> violations = new LinkedList<>();

        // calculate repeats the inclusion check, so an excluded visit yields an empty list.
        if (includeResource(visit)) {
            ServiceAgreement sa = visit.getServiceAgreement();
            // The header is taken for the visit's route on the local date of its when. The util
            // decides the outcome from that header and the agreement.
            DayRouteHeader drh = dayRouteService
                    .getDayRouteHeader(visit.getRouteId(), visit.when().getLocalDate());
            boolean missing = missingQualificationUtil.hasServiceVisitViolation(drh, sa);
            if (missing) {
                Violation vi = new ViolationImpl(SubType.Visit_MissingQualification, visit.getId(),
                        getDate(visit));
                violations.add(vi);
            }
        }
        return violations;
    }

}
