/*
 * Looks up the duty day's employee and shows that employee's worktimeId property, while the raw
 * value is the employee id.
 */
package dk.jalrolix.dispatch.dutyroster.attributes;

import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;

import java.util.Optional;

public class DutyDayEmployeeWorktimeId extends AbstractResourceAttribute<DutyDay> {
	
	public static final String PROPERTY_WORKTIME_ID = "worktimeId";
	
	private ResourceProvider<Employee> employeeService;
	
	public final static String DEFAULT_ID = PROPERTY_WORKTIME_ID;
	
	public DutyDayEmployeeWorktimeId(ResourceProvider<Employee> employeeService) {
		super(DEFAULT_ID);
		this.employeeService = employeeService;
	}
	
	@Override
	public Object getAttribute(DutyDay dd) {
		// Each step of the Optional chain stops on null, so a missing source id, an employee the
		// service returns as null, or a missing property all give null rather than throwing.
		return Optional.ofNullable(dd.getSourceId(Employee.class))
				.map(employeeService::getResource)
				.map(employee -> employee.getProperty(PROPERTY_WORKTIME_ID))
				.orElse(null);
	}
		
    @Override
	public Object getAttributeRaw(DutyDay dd) {
    	return dd.getSourceId(Employee.class);
    }

}
