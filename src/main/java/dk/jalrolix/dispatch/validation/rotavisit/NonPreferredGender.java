/*
 * Flags a rota visit when the default employee on its route has a gender other than the customer's
 * preferred gender. The isValidationNeeded overloads decide when to recheck: when a visit changes
 * route, a route changes employee, a customer's preferred gender changes, or an employee's gender
 * changes. includeResource limits checking to customers with a preference. calculate returns at
 * most one violation.
 */
package dk.jalrolix.dispatch.validation.rotavisit;

import dk.jalrolix.dispatch.admin.Gender;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.impl.ViolationImpl;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class NonPreferredGender extends AbstractRotaVisitValidator {

    private final RouteService routeService;
    private final EmployeeService employeeService;

    public NonPreferredGender(RouteService routeService, EmployeeService employeeService) {
        this.routeService = routeService;
        this.employeeService = employeeService;
    }

    @Override
    public boolean isValidationNeeded(RotaVisit prev, RotaVisit current) {
        return RotaVisitUtil.changeOfRoute(prev, current);
    }

    @Override
    public boolean isValidationNeeded(Route prev, Route current) {
        return DayRouteUtil.changeOfEmployee(prev, current);
    }

    @Override
    public boolean isValidationNeeded(Customer prev, Customer current) {
        // A missing previous customer counts as having no preference, so a new customer with a
        // preference triggers validation.
        return Optional.ofNullable(prev)
                .map(Gender::getPreferredGender).orElse(null) != Gender.getPreferredGender(current);
    }

    @Override
    public boolean isValidationNeeded(Employee prev, Employee current) {
        // A missing previous employee counts as having no gender, so any new employee with a
        // gender triggers validation.
        return Optional.ofNullable(prev).map(Gender::getGender).orElse(null) != Gender.getGender(current);
    }

    @Override
    public boolean includeResource(RotaVisit visit) {
        // Customers without a preferred gender are never checked.
        return super.includeResource(visit) && Gender.getPreferredGender(visit.getCustomer()) != null;
    }

    @Override
    public List<Violation> calculate(RotaVisit visit) {
        List<Violation> violations = new LinkedList<>();

        Route route = routeService.getResource(visit.getRoute());
        Customer customer = visit.getCustomer();
        // A route without a default employee yields null here, and the visit then produces no
        // violation.
        Employee employee = Optional.ofNullable(route.getDefaultEmployee())
                .map(employeeService::getResource)
                .orElse(null);

        if (employee != null) {
            // Any mismatch adds one violation, dated by getDate(visit) and keyed by the visit id.
            if (Gender.getGender(employee) != Gender.getPreferredGender(customer)) {
                Violation violation = new ViolationImpl(SubType.RotaVisit_NonPreferredGender, visit.getId(), getDate(visit));
                violations.add(violation);
            }
        }

        return violations;
    }
}
