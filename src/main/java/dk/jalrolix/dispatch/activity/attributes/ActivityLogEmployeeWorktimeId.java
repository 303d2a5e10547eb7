/*
 * Resolves an activity log's worktime id by looking up the employee named by the log's source id
 * and reading that employee's "worktimeId" property; the raw form skips the lookup.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;

import java.util.Optional;

public class ActivityLogEmployeeWorktimeId extends AbstractResourceAttribute<ActivityLog> {

    public static final String PROPERTY_WORKTIME_ID = "worktimeId";

    private ResourceProvider<Employee> employeeService;

    /**
     * Equals the property key, so the default attribute id and the employee property share one
     * string.
     */
    public static final String DEFAULT_ID = PROPERTY_WORKTIME_ID;

    public ActivityLogEmployeeWorktimeId(ResourceProvider<Employee> employeeService) {
        super(PROPERTY_WORKTIME_ID);
        this.employeeService = employeeService;
    }

    @Override
    public Object getAttribute(ActivityLog activityLog) {
        // A null source id, a null lookup result or a missing property each yields null instead of
        // throwing.
        return Optional.ofNullable(activityLog.getSourceId())
                .map(employeeService::getResource)
                .map(e -> e.getProperty(ActivityLogEmployeeWorktimeId.PROPERTY_WORKTIME_ID))
                .orElse(null);
    }

    @Override
    public Object getAttributeRaw(ActivityLog activityLog) {
        // Returns the lookup key, not the resolved worktime id.
        return activityLog.getSourceId();
    }

}
