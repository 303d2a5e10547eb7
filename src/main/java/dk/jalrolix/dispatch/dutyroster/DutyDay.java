/*
 * Describes one employee's duty record for a date, found by date and by source. It also names the
 * property keys under which its work times, on-duty values and activity-profile delta are stored.
 */
package dk.jalrolix.dispatch.dutyroster;

import dk.jalrolix.dispatch.resource.ResourceByDate;
import dk.jalrolix.dispatch.resource.ResourceBySource;

public interface DutyDay extends ResourceByDate, ResourceBySource {
    /**
     * Keys for the several work-time values a duty day can carry, from scheduled through agreed,
     * external, final, route and reported.
     */
    public final static String SCHEDULED_WORK_TIME = "scheduledWorktime";
    public final static String AGREED_WORK_TIME = "agreedWorktime";
    public final static String EXTERNAL_WORK_TIME = "externalWorktime";
    public final static String FINAL_WORK_TIME = "finalWorktime";
    public final static String ROUTE_WORK_TIME = "routeWorktime";
    public final static String REPORTED_WORK_TIME = "reportedWorktime";
    
    public final static String PROPERTY_ON_DUTYTIME = "onDuty";
    public final static String PROPERTY_DEFAULT_ON_DUTYTIME = "onDutyDefault";
    public final static String ACTIVITY_PROFILE_DELTA_PROPERTY = "apDelta";
    
    public String getEmployeeId();
}
