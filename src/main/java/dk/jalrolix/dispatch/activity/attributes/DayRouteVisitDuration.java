/*
 * Shows a day route's visit duration from the activity log property visitduration, parsed as an
 * integer and formatted with TimeFormat.timeStr.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.time.TimeFormat;

import java.util.Optional;

public class DayRouteVisitDuration extends AbstractActivityLogAttribute<DayRouteHeader> {
    public DayRouteVisitDuration(ActivityLogService activityLogService) {
        super("visitduration", activityLogService);
    }

    @Override
    public String getAttribute(DayRouteHeader dr) {
        ActivityLog al = getActivityLog(dr);
        // A missing log or missing property falls through the Optional chain to "-", not the "0"
        // that the transport time attribute returns.
        return Optional.ofNullable(al)
                .map(a -> a.getProperty("visitduration"))
                .map(Integer::parseInt)
                .map(t -> TimeFormat.timeStr(t))
                .orElse("-");
    }
}
