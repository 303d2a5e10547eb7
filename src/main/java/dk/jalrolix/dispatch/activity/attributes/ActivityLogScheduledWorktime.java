/*
 * Shows an activity log's scheduled worktime as text by joining the When list from
 * WorktimeFinalUtil.getScheduledWorktime.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.WorktimeFinalUtil;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.time.When;

import java.util.List;

/** Returns the scheduled work time of the work log */
public class ActivityLogScheduledWorktime extends AbstractPropertyAttribute<ActivityLog> {

    public static final String DEFAULT_ID = "scheduledWorktime";
    
    public ActivityLogScheduledWorktime () {
        // The same string serves as both the attribute id and the property key.
        super (DEFAULT_ID,DEFAULT_ID);
    }
       
    @Override
    public Object getAttribute(ActivityLog al) {
        List<When> v = WorktimeFinalUtil.getScheduledWorktime(al);
        // A null list shows as an empty string rather than null.
        return (v!=null) ? When.whenListToString(v) : "";
    }
}
