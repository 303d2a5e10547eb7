/*
 * Shows an activity log's date, formatted by DateFormatter.formatDateOnly, under the id "date"
 * unless another id is given.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.DateFormatter;

public class ActivityLogDate extends AbstractResourceAttribute<ActivityLog> {

    public static final String DEFAULT_ID = "date";
    
    public ActivityLogDate() {
        super(DEFAULT_ID);
    }
    
    /**
     * Lets the same date formatting be registered under a different attribute id.
     */
    public ActivityLogDate(String id) {
        super(id);
    }

    @Override
    public Object getAttribute(ActivityLog dar) {
        return DateFormatter.formatDateOnly(dar.getDate());
    }
    
}
