/*
 * Shows the employee behind an activity log as a display name with login. The log's source id is
 * looked up in the employee provider, while the raw value stays the source id itself.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class ActivityLogEmployee extends AbstractResourceAttribute<ActivityLog> {

    private ResourceProvider<Employee> employeeService;

    public static final String DEFAULT_ID = "employee";

    public ActivityLogEmployee(ResourceProvider<Employee> employeeService) {
        super(DEFAULT_ID);
        this.employeeService = employeeService;
    }

    @Override
    public Object getAttribute(ActivityLog r) {
        String id = r.getSourceId();
        // A null source id skips the lookup, and getNameWithLogin then receives null together with
        // the "-" argument.
        Employee e = (id != null) ? employeeService.getResource(id) : null;
        
        return EmployeeFactory.getNameWithLogin(e,"-");
        
    }

    /**
     * Callers of the raw value get the stored source id, not the formatted name.
     */
    @Override public Object getAttributeRaw(ActivityLog r) {
        return r.getSourceId();
    }
}
