/*
 * Employee-list attribute reading the "negativeConsentEmployees" property, which is also its id.
 * The base class resolves the references to names.
 */
package dk.jalrolix.dispatch.customer.attributes;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class CustomerNegativeConsentEmployees extends AbstractCustomerEmployees {
	public static final String DEFAULT_ID = "negativeConsentEmployees";
	public static final String PROPERTY_ID = "negativeConsentEmployees";

	public CustomerNegativeConsentEmployees(ResourceProvider<Employee> employeeService) {
		super(employeeService, DEFAULT_ID, PROPERTY_ID);
	}
	
}
