/*
 * Shows an activity log's route worktime as text: WorktimeFinalUtil.getRouteWorktime gives a When
 * list, which is joined into one string.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.WorktimeFinalUtil;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.When;

import java.util.List;

/** Returns agreed work time as registred in Route log attached to work log */
public class ActivityLogRouteWorktime extends AbstractResourceAttribute<ActivityLog> {

    public static final String DEFAULT_ID = "routeWorktime";
    
    public ActivityLogRouteWorktime() {
        super(DEFAULT_ID);
    }

    @Override
    public Object getAttribute(ActivityLog al) {
        // A null list shows as an empty string.
        List<When> v = WorktimeFinalUtil.getRouteWorktime(al);
        return (v!=null) ? When.whenListToString(v) : "";
    }
}
