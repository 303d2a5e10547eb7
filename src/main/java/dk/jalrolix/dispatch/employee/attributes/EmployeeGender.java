/*
 * Specialises the generic PersonGender attribute for Employee without adding any fields or
 * methods.
 */
package dk.jalrolix.dispatch.employee.attributes;

import dk.jalrolix.dispatch.admin.attributes.PersonGender;
import dk.jalrolix.dispatch.employee.Employee;

public class EmployeeGender extends PersonGender<Employee>
{
	
}
