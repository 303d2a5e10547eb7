/*
 * Shows an activity log's final worktime as a decimal hour count, formatted to two places in the
 * locale captured at construction. It computes the same When list as the final worktime text
 * column and then sums its durations.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.WorktimeFinalUtil;
import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.When;

import java.util.List;
import java.util.Locale;

public class ActivityLogFinalWorktimeHours extends AbstractResourceAttribute<ActivityLog> {

    public static final String DEFAULT_ID = "finalWorktimeHours";
    private WorktimeFinalUtil util;
    private Locale locale;

    public ActivityLogFinalWorktimeHours (ResourceProvider<Contract> contractService,ResourceProvider<Employee> employeeService, ActivityLogService activityLogService) {
        super(DEFAULT_ID);
        // The default locale is read once, so the decimal separator follows the locale in effect
        // when the attribute was built.
        locale = Locale.getDefault();
        util = new WorktimeFinalUtil(contractService, employeeService, activityLogService);
    }

    @Override
    public Object getAttribute(ActivityLog r) {
        List<When> v = util.getFinalWorktime(r);
        // The total duration is divided by 60 as a float; for example, a total of 90 becomes 1.5
        // and prints as "1.50" with two decimals. A null list gives an empty string.
        return (v !=null)
                ? String.format( locale,"%.2f",(When.getTotalDuration(v)/60.f))
                : "";
    }
}
