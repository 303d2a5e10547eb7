/*
 * Shows a day route's transport time from the activity log property transportInSeconds, formatted
 * with TimeFormat.timeStr, or "0" when no usable value exists.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.time.TimeFormat;

public class DayRouteTransportTime extends AbstractActivityLogAttribute<DayRouteHeader> {

    public DayRouteTransportTime(ActivityLogService activityLogService) {
        super("transportTime", activityLogService);
    }

    @Override
    public String getAttribute(DayRouteHeader dr) {
        ActivityLog al = getActivityLog(dr);
        Integer dist = getSeconds(al);
        return dist != null ? TimeFormat.timeStr(dist) : "0";
    }

    /**
     * Static, so it needs no instance; it returns null for no log, no property or any value that
     * is not all digits. For example, "90" gives 90, while "-5" or "1.5" give null.
     */
    public static Integer getSeconds(ActivityLog al) {
        String dist = al != null ? al.getProperty("transportInSeconds") : null;
        return dist != null && dist.matches("\\d+") ? Integer.parseInt(dist) : null;
    }
}
