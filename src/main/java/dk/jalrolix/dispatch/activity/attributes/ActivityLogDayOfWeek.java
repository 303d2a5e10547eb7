/*
 * Shows the weekday of an activity log's date, under the id "dayofweek" unless another id is
 * given.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.DayOfWeek;

public class ActivityLogDayOfWeek extends AbstractResourceAttribute<ActivityLog> {

    public static final String DEFAULT_ID = "dayofweek";
    
    public ActivityLogDayOfWeek() {
        super(DEFAULT_ID);
    }
    
    public ActivityLogDayOfWeek(String id) {
        super(id);
    }

    @Override
    public Object getAttribute(ActivityLog dar) {
        // The weekday from DayOfWeek.getDayOfWeek goes through the inherited translate before it
        // is returned.
        return translate(DayOfWeek.getDayOfWeek(dar.getDate()));
    }
    
}
