/*
 * Renders, for an activity log, the time of one activity type within one time interval. The final
 * profile is built through an ActivityProfileUtil holding the employee and contract providers, and
 * the time is looked up by type and interval. ActivityLogTime.print formats the result, so a
 * formatter set there applies here too.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityProfile;
import dk.jalrolix.dispatch.activity.ActivityProfileUtil;
import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class ActivityLogTimeByWorkHour extends AbstractResourceAttribute<ActivityLog> {
    private String timeIntervalId;
    private String activityType;
    private ActivityProfileUtil activityProfileUtil;

    public ActivityLogTimeByWorkHour(String id, ResourceProvider<Employee> employeeService, ResourceProvider<Contract> contractService, String timeIntervalId, String activityType) {
        super(id);
        this.activityType = activityType;
        this.timeIntervalId = timeIntervalId;
        this.activityProfileUtil = new ActivityProfileUtil(employeeService, contractService);
    }

    @Override
    public Object getAttribute(ActivityLog al) {

        ActivityProfile ap = al != null ? activityProfileUtil.getFinalActivityProfileFromActivityLog(al) : null;
        // A null log, or a log with no final profile, shows "0".
        if (ap == null) {
            return "0";
        }
        Double time = ap.getTime(activityType, timeIntervalId);
        return ActivityLogTime.print(getTranslater(), time);
    }


}
