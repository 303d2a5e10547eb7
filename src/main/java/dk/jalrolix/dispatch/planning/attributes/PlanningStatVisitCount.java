/*
 * Shows a row's visitCount property exactly as stored, without parsing it as a number, and an
 * empty string when the row has none.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class PlanningStatVisitCount extends AbstractResourceAttribute<ActivityLog> {
    public static final String DEFAULT_ID = "planStatVisitCount";


    public PlanningStatVisitCount() {
        super(DEFAULT_ID);
    }

    @Override
    public Object getAttribute(ActivityLog row) {
        String value = row.getProperty("visitCount");
        return value != null ? value : "";
    }
}
