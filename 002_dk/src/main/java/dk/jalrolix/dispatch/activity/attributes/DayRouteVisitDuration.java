/*
 * Shows a day route's visit duration by parsing the log's "visitduration" property as an integer
 * and formatting it with ActivityLogTime.timeStr.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;

import java.util.Optional;

public class DayRouteVisitDuration extends AbstractActivityLogAttribute<DayRouteHeader> {

    public DayRouteVisitDuration(ActivityLogService activityLogService) {
        super("visitduration", activityLogService);
    }

    @Override
    public String getAttribute(DayRouteHeader dr) {
        ActivityLog al = getActivityLog(dr);
        // A missing log or property falls through to "-"; a non-numeric property makes parseInt
        // throw instead of mapping to "-".
        return Optional.ofNullable(al).map(a -> a.getProperty("visitduration")).map(Integer::parseInt)
                .map((t) -> ActivityLogTime.timeStr(t)).orElse("-");
    }
}
