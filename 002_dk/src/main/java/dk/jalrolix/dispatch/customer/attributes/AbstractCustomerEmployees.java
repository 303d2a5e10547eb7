/*
 * Turns a customer property holding employee references into one comma-separated line of employee
 * names, each followed by " [end date]" when the reference has an end date. Subclasses only pick
 * the attribute id and property id; every lookup goes through the employee provider given at
 * construction.
 */
package dk.jalrolix.dispatch.customer.attributes;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.PropertyAttributeInterface;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class AbstractCustomerEmployees extends AbstractPropertyAttribute<Customer> implements PropertyAttributeInterface {
	
	/**
	 * Resolves each reference id to an employee; a null result drops that reference from the
	 * output.
	 */
	private ResourceProvider<Employee> employeeService;

	public AbstractCustomerEmployees(ResourceProvider<Employee> employeeService, String id, String propertyId) {
		super(id, propertyId);
		this.employeeService = employeeService;
	}

	@Override
	public Object getAttribute(Customer p) {
		Object value = super.getAttribute(p);
		// The raw property is parsed as text, with null passed on as null. For example, references
		// to a known employee with an end date and an unknown one yield just the first
		// name-with-login plus " [date]".
		Set<ResourceReference> employees = ResourceReferenceUtil.getResourceReferences(value!=null ? value.toString() : null);
		// unknown employees are left out
		return 
			employees.stream().map( rr -> Optional.ofNullable(employeeService.getResource(rr.getReferenceId()))
							.map(e -> EmployeeFactory.getNameWithLogin(e) + 
									Optional.ofNullable(rr.getEndDate()).map( d -> " [" + d + "]").orElse(""))
							.orElse(null))
				.filter(Objects::nonNull)
				.collect(Collectors.joining(","));
		
	}
		
	
}
