/*
 * Declares an enum attribute for employees that takes one of the five PositionReportingState
 * constants, stored under "positionReportingState". ID holds that same string as PROPERTY_ID.
 */
package dk.jalrolix.dispatch.employee.attributes;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceEnumAttribute;

public class EmployeePositionReportingState extends ResourceEnumAttribute<Employee,EmployeePositionReportingState.PositionReportingState> {

	public final static String PROPERTY_ID = "positionReportingState";
public enum PositionReportingState {
	DEFAULT,ALLOWED,NOT_ALLOWED,ACTIVATED,DISABLED
}


private static final String ID = "positionReportingState";

public EmployeePositionReportingState() {
	super(ID, PROPERTY_ID,PositionReportingState.class,false);
}

}
