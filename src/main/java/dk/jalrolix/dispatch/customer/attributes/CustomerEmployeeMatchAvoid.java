/*
 * Sets up the shared customer-employee attribute logic for the avoided-employees list. It passes
 * the employee provider, attribute id and property key to the superclass.
 */
package dk.jalrolix.dispatch.customer.attributes;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class CustomerEmployeeMatchAvoid extends AbstractCustomerEmployees
{
	public static final String DEFAULT_ID = "avoidEmployees";
	/**
	 * Same text as DEFAULT_ID, so the attribute id and the property key match.
	 */
	public static final String PROPERTY_ID = "avoidEmployees";
	
	public CustomerEmployeeMatchAvoid(ResourceProvider<Employee> employeeService)
	{
		super(employeeService, DEFAULT_ID, PROPERTY_ID);
	}
}
