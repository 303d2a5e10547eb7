/*
 * Builds a flat string map summarizing a route's activity profile: the encoded profile, distance,
 * transport seconds, visit count, visit duration and encoded workday. getRouteSummary reads these
 * from an ActivityProfile, while copyRouteSummary copies the same six keys from an ActivityLog
 * through ResourceUtil.
 */
package dk.jalrolix.dispatch.activity.impl;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityProfile;
import dk.jalrolix.dispatch.activity.WorktimeUtilBasis;
import dk.jalrolix.dispatch.version.ResourceUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RouteSummaryUtil {

    public static Map<String, String> getRouteSummary(ActivityProfile apByRoute) {
        Map<String, String> propertyUpdateMap = new HashMap<>();

        propertyUpdateMap.put("apRoute", apByRoute.encode());
        // The cast to int drops any fractional meters, so 1234.9 is stored as "1234".
        propertyUpdateMap.put("distance", Integer.toString((int) apByRoute.getTotalTransportInMeters()));
        propertyUpdateMap.put("transportInSeconds", Integer.toString(apByRoute.getTotalTransportInSeconds()));
        propertyUpdateMap.put("visitcount", Integer.toString(apByRoute.getVisitCount()));
        propertyUpdateMap.put("visitduration", Integer.toString(apByRoute.getVisitDuration()));

        // When the profile has no workday this value is null, which HashMap accepts.
        propertyUpdateMap.put("routeWorktime", getRouteWorktime(apByRoute));
        return propertyUpdateMap;
    }

    public static Map<String, String> copyRouteSummary(ActivityLog al) {
        // These keys must stay identical to those written in getRouteSummary.
        return ResourceUtil.copyProperties(al, Set.of("apRoute",
                "distance",
                "transportInSeconds",
                "visitcount",
                "visitduration",
                "routeWorktime"
        ));
    }

    public static String getRouteWorktime(ActivityProfile apByRoute) {
        if (apByRoute.getWorkday() != null) {
            return WorktimeUtilBasis.encodeWorktime(apByRoute.getWorkday());
        }
        return null;
    }
}
