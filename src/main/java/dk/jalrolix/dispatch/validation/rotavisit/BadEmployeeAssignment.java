/*
 * Flags a rota visit whose route's default employee is on the customer's list of employees to
 * avoid. Re-checks follow a route change on a service visit, an employee change on a day route or
 * route, or a change to the customer's avoid list. Each check reads the route's default employee
 * afresh through the route service.
 */
package dk.jalrolix.dispatch.validation.rotavisit;

import dk.jalrolix.dispatch.admin.CustomerEmployeeMatchUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.impl.ViolationImpl;

import java.util.LinkedList;
import java.util.List;

public class BadEmployeeAssignment extends AbstractRotaVisitValidator {

    private RouteService routeService;

    public BadEmployeeAssignment(RouteService routeService) {
        this.routeService = routeService;
    }

    @Override
    public boolean isValidationNeeded(ServiceVisit prev, ServiceVisit current) {
        // A route move triggers a check even when the inherited rule would not.
        return ServiceVisitUtil.changeOfRoute(prev, current) || super.isValidationNeeded(prev, current);
    }

    @Override
    public boolean isValidationNeeded(DayRouteHeader prev, DayRouteHeader current) {
        return DayRouteUtil.changeOfEmployee(prev, current);
    }

    @Override
    public boolean isValidationNeeded(Route prev, Route current) {
        return DayRouteUtil.changeOfEmployee(prev, current);
    }

    @Override
    public boolean isValidationNeeded(Customer prev, Customer current) {
        return CustomerEmployeeMatchUtil.employeesToAvoidChanged(prev, current);
    }

    @Override
    public boolean includeResource(RotaVisit v) {
        // Customers with nobody to avoid are skipped before any route lookup is made.
        return super.includeResource(v) && CustomerEmployeeMatchUtil.avoidEmployees(v.getCustomer());
    }

    @Override
    public List<Violation> calculate(RotaVisit visit) {
        List<Violation> violations = new LinkedList<>();
        // The filter is applied here as well, so a direct call with a parent visit or a customer
        // with no avoid list returns an empty list.
        if (includeResource(visit)) {
            String employee = routeService.getResource(visit.getRoute()).getDefaultEmployee();
            // A route without a default employee cannot break the rule, so it gives no violation.
            if (employee != null) {
                if (CustomerEmployeeMatchUtil.avoidEmployee(visit.getCustomer(), employee)) {
                    // At most one violation per visit, dated by the anchor date.
                    Violation vi = new ViolationImpl(
                            SubType.RotaVisit_BadEmployeeAssignment, visit.getId(), getDate(visit));
                    violations.add(vi);
                }
            }
        }
        return violations;
    }

}
