/*
 * Renders one activity type's time for a day route as text. The header's activity log is turned
 * into a calculated profile through ActivityProfileDayRouteUtil. The time for the configured
 * activity type is read from that profile and formatted by ActivityLogTime.print. With no log or
 * no profile the result is "0".
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.ActivityProfile;
import dk.jalrolix.dispatch.activity.ActivityProfileDayRouteUtil;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;

public class DayRouteActivityTime extends AbstractActivityLogAttribute<DayRouteHeader> {
    private String activityType;
    /**
     * Returned by isIdUsedAsText; the three-argument constructor sets it to false.
     */
    private boolean idUsedAsText;

    public DayRouteActivityTime(ActivityLogService activityLogService, String id, String activityType) {
        this(activityLogService, id, activityType, false);
    }

    public DayRouteActivityTime(ActivityLogService activityLogService, String id, String activityType, boolean idUsedAsText) {
        super(id, activityLogService);
        this.activityType = activityType;
        this.idUsedAsText = idUsedAsText;
    }

    public String getActivityType() {
        return activityType;
    }

    @Override
    public Object getAttribute(DayRouteHeader dr) {

        ActivityLog al = getActivityLog(dr);
        ActivityProfile ap = al != null
                ? ActivityProfileDayRouteUtil.getCalculatedActivityProfileFromActivityLog(al)
                : null;
        if (ap == null) {
            return "0";
        }
        // A null time from the profile is also printed as "0" by print.
        Double time = ap.getTime(activityType);
        return ActivityLogTime.print(getTranslater(), time);
    }

    @Override
    public boolean isIdUsedAsText() {
        return idUsedAsText;
    }
}
