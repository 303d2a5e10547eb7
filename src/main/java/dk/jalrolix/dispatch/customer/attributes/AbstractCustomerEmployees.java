/*
 * Turns a customer's employee references into display text. getAttribute takes the raw value from
 * the base attribute and parses it into resource references. It looks up each reference through
 * the employee provider passed to the constructor, then joins the names of the employees it finds
 * into one comma-separated string.
 */
package dk.jalrolix.dispatch.customer.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.ResourceReferenceAttribute;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class AbstractCustomerEmployees extends ResourceReferenceAttribute<Customer, Employee> {

    private ResourceProvider<Employee> employeeService;

    public AbstractCustomerEmployees(ResourceProvider<Employee> employeeService, String id, String propertyId) {
        super(id, propertyId, Employee.class, true, false);
        this.employeeService = employeeService;
    }

    @Override
    public Object getAttribute(Customer p) {
        Object value = super.getAttribute(p);
        Set<ResourceReference> employees = ResourceReferenceUtil
                .getResourceReferences(value != null ? value.toString() : null);
        // A reference with no matching employee maps to null and is filtered out, and an end date
        // is added in brackets. For example, two references where only one resolves, with end date
        // d, give just "name [d]".
        return employees.stream().map(rr -> Optional.ofNullable(employeeService.getResource(rr.getReferenceId()))
                .map(e -> EmployeeFactory.getNameWithLogin(e)
                        + Optional.ofNullable(rr.getEndDate()).map(d -> " [" + d + "]").orElse(""))
                .orElse(null))
                .filter(Objects::nonNull).collect(Collectors.joining(","));
    }

}
