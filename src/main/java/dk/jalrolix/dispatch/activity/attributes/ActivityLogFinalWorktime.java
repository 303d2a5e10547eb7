/*
 * Shows an activity log's final worktime as text. WorktimeFinalUtil, built from the contract,
 * employee and activity log services, computes the When list, which is then joined into a string.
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

public class ActivityLogFinalWorktime extends AbstractResourceAttribute<ActivityLog> {

    public static final String DEFAULT_ID = "finalWorktime";
    private WorktimeFinalUtil util;

    public ActivityLogFinalWorktime(ResourceProvider<Contract> contractService, ResourceProvider<Employee> employeeService, ActivityLogService activityLogService) {
        super(DEFAULT_ID);
        // One WorktimeFinalUtil per attribute, reused for every log.
        util = new WorktimeFinalUtil(contractService, employeeService, activityLogService);
    }

    @Override
    public Object getAttribute(ActivityLog r) {
        List<When> v = util.getFinalWorktime(r);
        // A null result shows as an empty string, so the column never displays null.
        return (v !=null) ? When.whenListToString(v) : "";
    }
}
