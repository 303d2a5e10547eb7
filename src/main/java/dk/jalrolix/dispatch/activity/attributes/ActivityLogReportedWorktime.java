/*
 * Shows three worktime views of an activity log in a single composed value: scheduled, agreed and
 * reported. Scheduled comes from a static WorktimeFinalUtil call; agreed and reported come from a
 * WorktimeAgreedUtil built on the employee service.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.WorktimeAgreedUtil;
import dk.jalrolix.dispatch.activity.WorktimeFinalUtil;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.ComposedAttributeValue;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.When;

import java.util.List;

public class ActivityLogReportedWorktime extends AbstractPropertyAttribute<ActivityLog> {

    public static final String DEFAULT_ID = "reportedWorktime";

    private WorktimeAgreedUtil util;
    public ActivityLogReportedWorktime (ResourceProvider<Employee> employeeService) {
        // doubling as both id and key
        super(DEFAULT_ID, DEFAULT_ID);
        // The second WorktimeAgreedUtil argument is null, as in the on-duty column.
        util = new WorktimeAgreedUtil (employeeService,null);
    }

    @Override
    public Class<?> getAttributeClass() {
        // Declared as ComposedAttributeValue because getAttribute returns three strings bundled
        // together, not a single string.
        return ComposedAttributeValue.class;
    }

    @Override
    public Object getAttribute(ActivityLog r) {
        // The order scheduled, agreed, reported sets the order of the parts in the composed value.
        // Each null list becomes an empty string, so all three parts are always present.
        List<When> v1 = WorktimeFinalUtil.getScheduledWorktime(r);
        List<When> v2 = util.getAgreedWorktime(r);
        List<When> v3 = util.getReportedWorktime(r);
        String o1 = (v1 !=null) ? When.whenListToString(v1) : "";
        String o2 = (v2 !=null) ? When.whenListToString(v2) : "";
        String o3 = (v3 !=null) ? When.whenListToString(v3) : "";
        return new ComposedAttributeValue(o1, o2, o3);
    }
}
