/*
 * Shows a day route's transport time as text. The value is read from the log's
 * "transportInSeconds" property and formatted with ActivityLogTime.timeStr, or shown as "0" when
 * it is missing or not a plain digit string.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;

public class DayRouteTransportTime extends AbstractActivityLogAttribute<DayRouteHeader> {

    public DayRouteTransportTime(ActivityLogService activityLogService) {
        super("transportTime", activityLogService);
    }

    @Override
    public String getAttribute(DayRouteHeader dr) {
        ActivityLog al = getActivityLog(dr);
        Integer dist = getSeconds(al);
        return dist != null
                ? ActivityLogTime.timeStr(dist)
                : "0";
    }

    public static Integer getSeconds(ActivityLog al) {
        String dist = al != null ? al.getProperty("transportInSeconds") : null;
        // Only unsigned digit strings pass, so "", "-5" or "1.5" give null; 3725 passes and is
        // formatted as "62:05".
        return dist != null && dist.matches("\\d+")
                ? Integer.valueOf(Integer.parseInt(dist))
                : null;
    }

}
