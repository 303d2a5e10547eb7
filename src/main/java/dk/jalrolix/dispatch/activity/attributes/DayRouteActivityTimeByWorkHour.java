/*
 * Shows, for a day route, the time recorded for one activity type within one work-hour interval.
 * The value is taken from the final profile that ActivityProfileUtil builds from the activity log,
 * using employee and contract data.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.ActivityProfile;
import dk.jalrolix.dispatch.activity.ActivityProfileUtil;
import dk.jalrolix.dispatch.contract.ContractService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.time.TimeFormat;

public class DayRouteActivityTimeByWorkHour extends AbstractActivityLogAttribute<DayRouteHeader> {

    private String timeIntervalId;
    private String activityType;

    /**
     * Built once per attribute from the employee and contract services and reused on every call.
     */
    private ActivityProfileUtil activityProfileUtil;

    public DayRouteActivityTimeByWorkHour(ActivityLogService activityLogService, EmployeeService employeeService, ContractService contractService, String id, String timeIntervalId, String activityType) {
        super(id, activityLogService);
        this.activityProfileUtil = new ActivityProfileUtil(employeeService, contractService);
        this.activityType = activityType;
        this.timeIntervalId = timeIntervalId;
    }

    @Override
    public Object getAttribute(DayRouteHeader dr) {
        ActivityLog al = getActivityLog(dr);
        ActivityProfile ap = al != null ? activityProfileUtil.getFinalActivityProfileFromActivityLog(al) : null;
        // No log or no profile yields "0" without going through the formatter.
        if(ap == null) return "0";

        // The type and the interval id both select the time, so one activity type yields a
        // separate value for each interval id.
        Double time = ap.getTime(activityType, timeIntervalId);
        return TimeFormat.print(time);
    }
}
