/*
 * Shows a day route's distance from the log's "distance" property: an integer divided by 1000 and
 * printed with two decimals.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;

public class DayRouteTransportDistance extends AbstractActivityLogAttribute<DayRouteHeader> {

    public DayRouteTransportDistance(ActivityLogService activityLogService) {
        super("distance", activityLogService);

    }

    @Override
    public String getAttribute(DayRouteHeader dr) {
        ActivityLog al = getActivityLog(dr);
        Integer dist = getDistance(al);
        // String.format uses the default locale, so 12345 prints as "12.35" or "12,35" depending
        // on it. Missing or non-digit values print "0".
        return dist != null
                ? String.format("%.2f", (double) dist / 1000.0)
                : "0";
    }

    public static Integer getDistance(ActivityLog al) {
        String dist = al != null ? al.getProperty("distance") : null;
        return dist != null && dist.matches("\\d+")
                ? Integer.valueOf(Integer.parseInt(dist))
                : null;
    }
}
