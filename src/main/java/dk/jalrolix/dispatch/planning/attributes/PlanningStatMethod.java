/*
 * Shows a row's operation method translated, using the stored method text itself as the
 * translation key, or an empty string when the row has no method.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class PlanningStatMethod extends AbstractResourceAttribute<ActivityLog> {
    public static final String DEFAULT_ID = "planStatMethod";


    public PlanningStatMethod() {
        super(DEFAULT_ID);
    }

    @Override
    public Object getAttribute(ActivityLog row) {
        String method = row.getProperty("operationMethod");
        if (method != null) {
            return translate(method);
        }
        return "";
    }
}
