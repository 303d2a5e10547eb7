/*
 * Shows a day route's route hours as text. The hours are read from the header's activity log
 * through ActivityLogFactory.getRouteHours and joined by When.whenListToString.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogFactory;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.time.When;

import java.util.List;

public class DayRouteTimeWhen extends AbstractActivityLogAttribute<DayRouteHeader> {

    public DayRouteTimeWhen(ActivityLogService activityLogService) {
        super("timewhen", activityLogService);
    }

    @Override
    public String getAttribute(DayRouteHeader dr) {
        ActivityLog al = getActivityLog(dr);
        List<When> v = al != null ? ActivityLogFactory.getRouteHours(al) : null;
        // A missing log or a null hour list both give an empty string.
        return v != null ? When.whenListToString(v) : "";
    }
}
