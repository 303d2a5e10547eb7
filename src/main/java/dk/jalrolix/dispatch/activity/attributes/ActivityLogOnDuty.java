/*
 * Marks whether an activity log is off duty. It shows nothing when WorktimeAgreedUtil reports the
 * log as on duty. Otherwise it names the activity type stored in the log's properties, or the raw
 * id when the type is not found.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.WorktimeAgreedUtil;
import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class ActivityLogOnDuty extends AbstractResourceAttribute<ActivityLog> {

    public static final String DEFAULT_ID = "onDuty";

    private ResourceProvider<ActivityType> service;
    private WorktimeAgreedUtil util;

    public ActivityLogOnDuty(ResourceProvider<ActivityType> service, ResourceProvider<Employee> employeeService) {
        super(DEFAULT_ID);
        this.service = service;
        // WorktimeAgreedUtil gets only the employee service; its second argument is null.
        util = new WorktimeAgreedUtil(employeeService, null);
    }

    @Override
    public Object getAttribute(ActivityLog al) {

        // A null log shows "?" instead of failing.
        if (al==null) return "?";
        boolean onDuty = util.onDuty(al);
        if (onDuty) return "";

        // An explicit "onDuty" property takes precedence. Only when it is absent is
        // "onDutyDefault" used, and then the result is suffixed with "*". For example, a default
        // id "12" whose type is named "Course" shows "Course*".
        String fixedActivity = al.getProperty("onDuty");

        String prefix = "";
        if (fixedActivity==null) {
            fixedActivity = al.getProperty("onDutyDefault");
            prefix = "*";
        }

        // With no activity type service, or neither property set, the result is an empty string.
        if (fixedActivity != null && service!= null) {
            ActivityType actitity = service.getResource(fixedActivity);
            return ((actitity!=null)?actitity.getName():fixedActivity) + prefix;
        }

        return "";

    }
}
