/*
 * Flags a visit when the employee assigned to its day route on the visit's date is one the visit's
 * customer asks to avoid. The rule is re-run on a route change or on the base visit triggers. It
 * also re-runs when the employee changes on a day route header or route, and when the customer's
 * avoid list changes. Only visits whose customer has employees to avoid are included.
 */
package dk.jalrolix.dispatch.validation.servicevisit;

import dk.jalrolix.dispatch.admin.CustomerEmployeeMatchUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.impl.ViolationImpl;

import java.util.LinkedList;
import java.util.List;

/**
 * Rule which triggers if a visit is assigned to an employee which a customer asks to avoid
 * 
 */
public class BadEmployeeAssignment extends AbstractServiceVisitValidator {
    private DayRouteService dayRouteService;
    private CustomerService customerService;

    public BadEmployeeAssignment(CustomerService customerService,
            DayRouteService dayRouteService) {
        this.dayRouteService = dayRouteService;
        this.customerService = customerService;
    }

    @Override
    public boolean isValidationNeeded(ServiceVisit prev, ServiceVisit current) {
        // Adds a move to another route to the base triggers of owner change and when change.
        return ServiceVisitUtil.changeOfRoute(prev, current) || super.isValidationNeeded(prev, current);
    }

    @Override
    public boolean isValidationNeeded(DayRouteHeader prev, DayRouteHeader current) {
        return DayRouteUtil.changeOfEmployee(prev, current);
    }

    /**
     * A change of employee on the route
     */
    @Override
    public boolean isValidationNeeded(Route prev, Route current) {
        // The same employee-change test that applies to day route headers is used for the route
        // itself.
        return DayRouteUtil.changeOfEmployee(prev, current);
    }

    @Override
    public boolean isValidationNeeded(Customer prev, Customer current) {
        return CustomerEmployeeMatchUtil.employeesToAvoidChanged(prev, current);
    }

    @Override
    public boolean includeResource(ServiceVisit v) {
        if (!super.includeResource(v)) {
            return false;
        }
        // The customer is found by the visit's customer id. calculate instead looks it up by the
        // service agreement's customer id.
        Customer c = customerService.getResource(v.getCustomerId());
        return CustomerEmployeeMatchUtil.avoidEmployees(c);
    }

    @Override
    public List<Violation> calculate(ServiceVisit visit) {
        List<Violation> violations = new LinkedList<>();

        // calculate repeats the inclusion check, so a visit that is excluded yields an empty list
        // even if it reaches this method.
        if (includeResource(visit)) {
            ServiceAgreement sa = visit.getServiceAgreement();
            Customer c = customerService.getResource(sa.getCustomerId());
            // The header is read for the visit's route on the local date of its when.
            String employee = dayRouteService
                    .getDayRouteHeader(visit.getRouteId(), visit.when().getLocalDate())
                    .getAssignedEmployeeId();
            // A route with no assigned employee (null) gives no violation.
            if (employee != null && CustomerEmployeeMatchUtil.avoidEmployee(c, employee)) {
                Violation vi = new ViolationImpl(SubType.Visit_BadEmployeeAssignment, visit.getId(),
                        getDate(visit));
                violations.add(vi);
            }
        }
        return violations;
    }

}
