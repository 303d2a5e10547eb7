/*
 * Shows a day route's "visitcount" log property as stored, or "-" when the header has no activity
 * log.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;

public class DayRouteVisitCount extends AbstractActivityLogAttribute<DayRouteHeader> {

    public DayRouteVisitCount(ActivityLogService activityLogService) {
        super("visitcount", activityLogService);
    }

    @Override
    public String getAttribute(DayRouteHeader dr) {
        ActivityLog al = getActivityLog(dr);
        // A log without the property yields null rather than "-".
        return al != null ? al.getProperty("visitcount") : "-";
    }
}
