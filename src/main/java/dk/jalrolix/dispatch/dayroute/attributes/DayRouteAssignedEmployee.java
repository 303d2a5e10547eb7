/*
 * Shows the employee assigned to a day route as EmployeeFactory's name-with-login text, cut to at
 * most 20 characters.
 */
package dk.jalrolix.dispatch.dayroute.attributes;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class DayRouteAssignedEmployee extends AbstractResourceAttribute<DayRouteHeader> {
    private static final String ID = "assignedemployee";

    public DayRouteAssignedEmployee() {
	super(ID);
    }

    @Override
    public Object getAttribute(DayRouteHeader dr) {
	Employee e = dr.getAssignedEmployee();
	// The end index is the smaller of the length and 20, so a 12-character name comes back whole
	// and a 25-character one keeps its first 20.
	String name = EmployeeFactory.getNameWithLogin(e);

	// truncate to 20 characters
	return name.substring(0, Math.min(name.length(), 20));
    }

}
