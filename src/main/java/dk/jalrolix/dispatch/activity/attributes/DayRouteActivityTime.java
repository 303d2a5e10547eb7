/*
 * Shows, for a day route, how much time its activity log records for one activity type, formatted
 * as text. The log comes from the inherited getActivityLog, the calculated profile from
 * ActivityProfileDayRouteUtil, and the type's time from that profile.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.ActivityProfile;
import dk.jalrolix.dispatch.activity.ActivityProfileDayRouteUtil;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.time.TimeFormat;

public class DayRouteActivityTime extends AbstractActivityLogAttribute<DayRouteHeader> {

    /**
     * Activity type id looked up in the profile; the factory also reads it through getActivityType
     * to tell default types apart from the others.
     */
    private String activityType;

    /**
     * Returned by isIdUsedAsText; it is false when the three-argument constructor is used.
     */
    private boolean idUsedAsText;

    public DayRouteActivityTime(ActivityLogService activityLogService, String id, String activityType) {
        this(activityLogService, id, activityType, false);
    }

    public DayRouteActivityTime(ActivityLogService activityLogService, String id, String activityType,
                                boolean idUsedAsText) {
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
        ActivityProfile ap = al != null ? ActivityProfileDayRouteUtil.getCalculatedActivityProfileFromActivityLog(al) : null;
        // A missing log or missing profile gives the string "0" rather than a formatted zero.
        if (ap == null) return "0";

        Double time = ap.getTime(activityType);
        return TimeFormat.print(time);
    }

    @Override
    public boolean isIdUsedAsText() {
        return idUsedAsText;
    }
}
