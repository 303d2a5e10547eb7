/*
 * Shows whether a row's planning covered a single route, as translated YES or NO.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class PlanningStatSingleRoute extends AbstractResourceAttribute<ActivityLog> {
    public static final String DEFAULT_ID = "planStatSingleRoute";


    public PlanningStatSingleRoute() {
        super(DEFAULT_ID);
    }

    @Override
    public Object getAttribute(ActivityLog row) {
        String value = row.getProperty("isSingleRoute");
        if (value != null) {
            // parseBoolean accepts only "true", ignoring case, so any other stored text such as
            // "1" shows NO; an absent value shows nothing.
            return Boolean.parseBoolean(value) ? translate("YES") : translate("NO");
        }
        return "";
    }
}
