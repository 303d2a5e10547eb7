/*
 * Converts a route's activity profile into string properties that sum it up (encoded profile,
 * distance, transport seconds, visit count and duration, worktime), and copies the same keys back
 * out of an activity log.
 */
package dk.jalrolix.dispatch.activity.impl;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityProfile;
import dk.jalrolix.dispatch.dutyroster.WorktimeUtilBasis;
import dk.jalrolix.dispatch.version.ResourceUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RouteSummaryUtil {

	public static Map<String, String> getRouteSummary(ActivityProfile apByRoute) {
		Map<String, String> propertyUpdateMap = new HashMap<>();
		propertyUpdateMap.put("apRoute", apByRoute.encode());
		// The int cast drops any fractional part of the meter total before formatting.
		propertyUpdateMap.put("distance", Integer.toString((int) apByRoute.getTotalTransportInMeters()));
		propertyUpdateMap.put("transportInSeconds", Integer.toString(apByRoute.getTotalTransportInSeconds()));
		propertyUpdateMap.put("visitcount", Integer.toString(apByRoute.getVisitCount()));
		propertyUpdateMap.put("visitduration", Integer.toString(apByRoute.getVisitDuration()));
		// routeWorktime maps to null when the profile has no workday.
		propertyUpdateMap.put("routeWorktime", getRouteWorktime(apByRoute));
		return propertyUpdateMap;
	}

	public static Map<String, String> copyRouteSummary(ActivityLog al) {
		// These keys must match the ones written by getRouteSummary for the copy to carry the
		// whole summary.
		return ResourceUtil.copyProperties(al, Set.of("apRoute", "distance", "transportInSeconds", "visitcount", "visitduration", "routeWorktime"));
	}

	public static String getRouteWorktime(ActivityProfile apByRoute) {
		if (apByRoute.getWorkday() != null) {
			return WorktimeUtilBasis.encodeWorktime(apByRoute.getWorkday());
		}
		return null;
	}

}
