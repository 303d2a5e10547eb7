/*
 * Employee-list attribute reading the "contactEmployees" property, which is also its id. Names and
 * end dates come from the shared base class.
 */
package dk.jalrolix.dispatch.customer.attributes;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class CustomerContactEmployees extends AbstractCustomerEmployees {
	public static final String DEFAULT_ID = "contactEmployees";
	public static final String PROPERTY_ID = "contactEmployees";

	public CustomerContactEmployees(ResourceProvider<Employee> employeeService) {
		super(employeeService, DEFAULT_ID, PROPERTY_ID);
	}
	
}
