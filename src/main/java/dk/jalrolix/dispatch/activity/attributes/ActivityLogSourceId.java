/*
 * Exposes an activity log's source id as the "sourceId" attribute.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

/**
 * Id of the source resource.
 *
 */
public class ActivityLogSourceId extends AbstractResourceAttribute<ActivityLog> {

    public static final String DEFAULT_ID = "sourceId";

    public ActivityLogSourceId() {
        super(DEFAULT_ID);
    }

    @Override
    public Object getAttribute(ActivityLog activityLog) {
        // The id is returned as stored on the log, with no lookup of the source resource.
        return activityLog.getSourceId();
    }
}
