/*
 * Attribute for whether an employee uses an external duty roster. Its declared class is LocalDate,
 * yet getAttribute returns the raw stored property string unparsed, or "" when the property is
 * unset.
 */
package dk.jalrolix.dispatch.employee.attributes;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;

import java.time.LocalDate;

public class EmployeeUseExternalDutyRoster extends AbstractPropertyAttribute<Employee> {

	public static final String DEFAULT_ID = "useExternalDutyRoster";


	public EmployeeUseExternalDutyRoster() {
		super(DEFAULT_ID, DEFAULT_ID);
	}

	@Override
	public Class<LocalDate> getAttributeClass() {
		return LocalDate.class;
	}

	@Override
	public String getAttribute(Employee p) {
		String since = p.getProperty(DEFAULT_ID);
		return since != null ? since : "";
	}

}
