/*
 * Formats activity time and renders one activity type's time from an activity log. getAttribute
 * builds the final profile through an ActivityProfileUtil, reads the configured type's time and
 * passes it to print. The day route and work-hour attributes in this package call print as well.
 * The formatter set through setFormatter is static, so it replaces timeStr for every caller of
 * print at once.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityProfile;
import dk.jalrolix.dispatch.activity.ActivityProfileUtil;
import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceProvider;

import java.util.function.Function;

public class ActivityLogTime extends AbstractResourceAttribute<ActivityLog> {
    private static Function<Integer, String> formatter;
    private String activityType;
    private ActivityProfileUtil activityProfileUtil;


    public ActivityLogTime(String id, ResourceProvider<Employee> employeeService, ResourceProvider<Contract> contractService, String activityType) {
        super(id);
        this.activityType = activityType;
        this.activityProfileUtil = new ActivityProfileUtil(employeeService, contractService);
    }

    public static void setFormatter(Function<Integer, String> formatter) {
        ActivityLogTime.formatter = formatter;
    }

    /**
     * Rounds to a whole number before formatting: 89.6 becomes 90 and, without a custom formatter,
     * "1:30". A null time gives "0".
     */
    protected static String print(AttributeTranslater translater, Double time) {
        if (time != null) {
            int t = (int) Math.round(time);
            if (formatter != null) {
                return formatter.apply(t);
            } else {
                return timeStr(t);
            }
        } else {
            return "0";
        }
    }

    @Override
    public Object getAttribute(ActivityLog al) {

        ActivityProfile ap = al != null ? activityProfileUtil.getFinalActivityProfileFromActivityLog(al) : null;
        if (ap == null) {
            return "0";
        }
        Double time = ap.getTime(activityType);
        return print(getTranslater(), time);
    }

    /**
     * Integer division and remainder split the value, so 135 gives "2:15" and 5 gives "0:05".
     */
    public static String timeStr(int t) {
        return String.format("%d:%02d", t / 60, t % 60);
    }

}
