/*
 * Presents an activity log's scheduled and agreed worktime side by side as one composed value,
 * bound to the "agreedWorktime" property. When the log's employee uses external worktime, a
 * duty-roster tooltip is added.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.DutyRosterUtil;
import dk.jalrolix.dispatch.activity.WorktimeAgreedUtil;
import dk.jalrolix.dispatch.activity.WorktimeFinalUtil;
import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.ComposedAttributeValue;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.When;

import java.util.List;

public class ActivityLogAgreedWorktime extends AbstractPropertyAttribute<ActivityLog> {
    public static final String DEFAULT_ID = "agreedWorktime";

    private WorktimeAgreedUtil util;
    private DutyRosterUtil dutyRosterUtil;

    public ActivityLogAgreedWorktime(ResourceProvider<Employee> employeeService, ResourceProvider<ActivityType> activityTypeService, 
            PropertyService propertyService, ResourceProvider<ResourceGroup> groupService) {
        super(DEFAULT_ID, "agreedWorktime");
        // Only the employee provider is supplied here; the activity log service is null.
        util = new WorktimeAgreedUtil(employeeService, null);
        dutyRosterUtil = new DutyRosterUtil(activityTypeService, propertyService, groupService);
    }

    @Override
    public Class<?> getAttributeClass() {
        return ComposedAttributeValue.class;
    }

    @Override
    public String getToolTipText(ActivityLog r) {
        // The tooltip is built only when util finds that the log's employee uses external
        // worktime; otherwise the result is null.
        return (util.useExternalWorktime(r) ? ActivityLogExternalWorktime.getToolTipText(dutyRosterUtil, r) : null);
    }

    @Override
    public Object getAttribute(ActivityLog r) {
        List<When> scheduled = WorktimeFinalUtil.getScheduledWorktime(r);
        List<When> agreed = util.getAgreedWorktime(r);
        // A missing list becomes an empty string, so the composed value always has two text parts.
        // For example, when scheduled is present and agreed is absent, the result is (text, "").
        String scheduledText = (scheduled!=null)?When.whenListToString(scheduled):"";
        String agreedText = (agreed!=null)?When.whenListToString(agreed):"";

        return new ComposedAttributeValue(scheduledText, agreedText);
    }
}
