/*
 * Flags a rota-owned service visit whose customer asks to avoid the employee working it. Two
 * employees are checked against the customer's avoid list: the one assigned to the visit's day
 * route and the route's default employee. The two results go to getViolation. Revalidation is
 * triggered by route changes or deletion of rota visits, by employee changes on routes or day
 * route headers, and by changes to the customer's list of employees to avoid.
 */
package dk.jalrolix.dispatch.validation.virtualvisit;

import dk.jalrolix.dispatch.admin.CustomerEmployeeMatchUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;

import java.util.LinkedList;
import java.util.List;

public class BadEmployeeAssignment extends AbstractVirtualVisitValidator {

    private DayRouteService dayRouteService;
    private CustomerService customerService;
    private RouteService routeService;

    public BadEmployeeAssignment(CustomerService customerService,
                                 DayRouteService dayRouteService, RouteService routeService) {
        this.dayRouteService = dayRouteService;
        this.customerService = customerService;
        this.routeService = routeService;
    }

    // A route change may change the employee to avoid.
    @Override
    public boolean isValidationNeeded(RotaVisit prev, RotaVisit current) {
        return RotaVisitUtil.changeOfRoute(prev, current) || super.isValidationNeeded(prev, current);
    }

    @Override
    public boolean isValidationNeeded(Route prev, Route current) {
        return DayRouteUtil.changeOfEmployee(prev, current);
    }

    @Override
    public boolean isValidationNeeded(DayRouteHeader prev, DayRouteHeader current) {
        return DayRouteUtil.changeOfEmployee(prev,current);
    }

    @Override
    public boolean isValidationNeeded(Customer prev, Customer current) {
        return CustomerEmployeeMatchUtil.employeesToAvoidChanged(prev,current);
    }

    @Override
    public boolean includeResource(ServiceVisit v) {
        if (!super.includeResource(v)) return false;
        // The customer is loaded from the visit's own customer id. Visits whose customer has no
        // employees to avoid are skipped before any route lookup.
        Customer c = customerService.getResource(v.getCustomerId());
        return CustomerEmployeeMatchUtil.avoidEmployees(c);
    }

    @Override
    public List<Violation> calculate(ServiceVisit visit) {
        List<Violation> violations = new LinkedList<>();
        if (this.includeResource(visit)) {
            ServiceAgreement sa = visit.getServiceAgreement();
            // The customer comes from the service agreement when there is one and from the visit
            // otherwise. This can differ from the customer checked in includeResource.
            Customer c = customerService.getResource(sa != null ? sa.getCustomerId() : visit.getCustomerId());

            boolean hasRotaVisitViolation = hasRotaVisitViolation(visit, c);
            boolean hasServiceVisitViolation = hasServiceVisitViolation(visit, c);

            Violation v = getViolation(visit, SubType.Visit_BadEmployeeAssignment, hasServiceVisitViolation,
                    hasRotaVisitViolation);

            if (v != null) violations.add(v);
        }
        return violations;
    }

    private boolean hasServiceVisitViolation(ServiceVisit visit, Customer c) {
        // The assigned employee comes from the day route header for the visit's route and date. A
        // null employee means nobody is assigned, which counts as no violation.
        String employee = dayRouteService.getDayRouteHeader(visit.getRouteId(), visit.when().getLocalDate())
                .getAssignedEmployeeId();
        return employee != null && CustomerEmployeeMatchUtil.avoidEmployee(c, employee);
    }

    private boolean hasRotaVisitViolation(ServiceVisit visit, Customer c) {
        // The route's default employee represents the rota plan and is compared against the same
        // avoid list.
        String employee = routeService.getResource(visit.getRouteId()).getDefaultEmployee();
        return employee != null && CustomerEmployeeMatchUtil.avoidEmployee(c, employee);
    }

}
