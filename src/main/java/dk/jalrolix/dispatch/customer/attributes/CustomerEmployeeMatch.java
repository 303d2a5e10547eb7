/*
 * Employee-list attribute whose id and property are both "avoidEmployees". The base class resolves
 * the referenced employees to names.
 */
package dk.jalrolix.dispatch.customer.attributes;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class CustomerEmployeeMatch extends AbstractCustomerEmployees {
	public static final String DEFAULT_ID = "avoidEmployees";
	public static final String PROPERTY_ID = "avoidEmployees";

	public CustomerEmployeeMatch(ResourceProvider<Employee> employeeService) {
		super(employeeService, DEFAULT_ID, PROPERTY_ID);
	}
	
}
