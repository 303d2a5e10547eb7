/*
 * Shows the employee stored on an activity log row as the employee's name with login. It falls
 * back to the raw employee id when no employee is found, and to an empty string when the row has
 * none.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class PlanningStatEmployee extends AbstractResourceAttribute<ActivityLog> {
    public static final String DEFAULT_ID = "planStatEmployee";
    private final ResourceProvider<Employee> employeeService;


    public PlanningStatEmployee(ResourceProvider<Employee> employeeService) {
        super(DEFAULT_ID);
        this.employeeService = employeeService;
    }

    @Override
    public Object getAttribute(ActivityLog row) {
        String employeeId = row.getProperty("employee");
        if (employeeId != null) {
            // The provider is consulted only when an id is present, and it is not null-checked, so
            // it must be set for any row that carries an employee.
            Employee e = employeeService.getResource(employeeId);
            if (e != null) {
                return EmployeeFactory.getNameWithLogin(e, "-");
            }
        }
        return employeeId != null ? employeeId : "";
    }
}
