/*
 * Flags a service visit when the employee assigned to its day route has a gender different from
 * the customer's preferred gender. The isValidationNeeded overloads decide which changes to
 * visits, day route headers, routes, customers or employees re-run the check. includeResource
 * limits it to customers with a preference, and calculate looks up the assigned employee through
 * the day route service, returning at most one violation.
 */
package dk.jalrolix.dispatch.validation.servicevisit;

import dk.jalrolix.dispatch.admin.Gender;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.impl.ViolationImpl;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class NonPreferredGender extends AbstractServiceVisitValidator {
    private final DayRouteService dayRouteService;

    public NonPreferredGender(DayRouteService dayRouteService) {
        this.dayRouteService = dayRouteService;
    }

    @Override
    public boolean isValidationNeeded(ServiceVisit prev, ServiceVisit current) {
        // A route change forces the check even when the parent would not, because the employee is
        // taken from the visit's route.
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
        // A null previous customer counts as having no preference, so a new customer with a
        // preference triggers validation, while null to null does not.
        return Optional.ofNullable(prev)
                .map(Gender::getPreferredGender)
                .orElse(null) != Gender.getPreferredGender(current);
    }

    @Override
    public boolean isValidationNeeded(Employee prev, Employee current) {
        // Same rule as for customers: a new employee with a gender triggers validation.
        return Optional.ofNullable(prev)
                .map(Gender::getGender)
                .orElse(null) != Gender.getGender(current);
    }

    @Override
    public boolean includeResource(ServiceVisit visit) {
        // Customers without a preferred gender are skipped, so calculate never compares against a
        // null preference.
        return super.includeResource(visit) && Gender.getPreferredGender(visit.getCustomer()) != null;
    }

    @Override
    public List<Violation> calculate(ServiceVisit visit) {

        List<Violation> violations = new LinkedList<>();

        if (includeResource(visit)) {
            Customer c = visit.getCustomer();
            // The employee comes from the day route header for the visit's route on the visit's
            // date.
            Employee employee = dayRouteService.getDayRouteHeader(visit.getRouteId(), visit.when().getLocalDate())
                    .getAssignedEmployee();
            // A day route with no assigned employee yields no violation.
            if (employee != null && Gender.getGender(employee) != Gender.getPreferredGender(c)) {
                //This must be run only on visits - never on ad-hoc visits
                Violation vi = new ViolationImpl(SubType.Visit_NonPreferredGender, visit.getId(), this.getDate(visit));
                violations.add(vi);
            }
        }
        return violations;
    }
}
