/*
 * Renders the time spent on one activity type within one time interval of a day route. Unlike
 * DayRouteActivityTime, it builds the final profile through an ActivityProfileUtil that holds the
 * employee and contract services. It then reads the time for the type and interval pair and
 * formats it with ActivityLogTime.print.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.ActivityProfile;
import dk.jalrolix.dispatch.activity.ActivityProfileUtil;
import dk.jalrolix.dispatch.contract.ContractService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.EmployeeService;

public class DayRouteActivityTimeByWorkHour extends AbstractActivityLogAttribute<DayRouteHeader> {

    private String timeIntervalId;
    private String activityType;
    private ActivityProfileUtil activityProfileUtil;

    public DayRouteActivityTimeByWorkHour(ActivityLogService activityLogService, EmployeeService employeeService, ContractService contractService, String id, String timeIntervalId, String activityType) {
        super(id, activityLogService);
        // One util is created per attribute here and reused for every header passed to
        // getAttribute.
        activityProfileUtil = new ActivityProfileUtil(employeeService, contractService);
        this.activityType = activityType;
        this.timeIntervalId = timeIntervalId;
    }

    @Override
    public Object getAttribute(DayRouteHeader dr) {

        ActivityLog al = getActivityLog(dr);
        ActivityProfile ap = al != null ? activityProfileUtil.getFinalActivityProfileFromActivityLog(al) : null;

        // No log, or no final profile for it, yields "0" instead of a formatted time.
        if (ap == null) {
            return "0";
        }
        Double time = ap.getTime(activityType, timeIntervalId);
        return ActivityLogTime.print(getTranslater(), time);
    }

}
