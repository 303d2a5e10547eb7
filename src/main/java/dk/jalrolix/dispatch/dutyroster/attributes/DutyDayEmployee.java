/*
 * Shows the employee a duty day belongs to as a name with login. It finds the employee by looking
 * up the day's Employee source id, while the raw value is that id itself.
 */
package dk.jalrolix.dispatch.dutyroster.attributes;

import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class DutyDayEmployee extends AbstractResourceAttribute<DutyDay> {
	
	private ResourceProvider<Employee> employeeService;
	
	public final static String DEFAULT_ID = "employee";
	
	public DutyDayEmployee(ResourceProvider<Employee> employeeService) {
		this(DEFAULT_ID, employeeService);
	}
	
	public DutyDayEmployee(String id, ResourceProvider<Employee> employeeService) {
		super(id);
		this.employeeService = employeeService;
	}

	@Override
	public Object getAttribute(DutyDay dd) {
		final String id = dd.getSourceId(Employee.class);
		// With no source id the lookup is skipped and null is passed on, with "-" given as the
		// fallback text for that case.
		final Employee e = id != null ? employeeService.getResource(id) : null;
		return EmployeeFactory.getNameWithLogin(e, "-");
	}
	
    @Override
	public Object getAttributeRaw(DutyDay dd) {
    	// Returns the id unresolved, which may be null.
    	return dd.getSourceId(Employee.class);
    }

}
