/*
 * Shows an activity log row's completion reason as translated text. The key is built by prefixing
 * "planningCompletion" to the stored value, so a value X is looked up as planningCompletionX; an
 * absent value gives an empty string.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class PlanningStatCompletionReason extends AbstractResourceAttribute<ActivityLog> {
    public static final String DEFAULT_ID = "planStatCompletionReason";


    public PlanningStatCompletionReason() {
        super(DEFAULT_ID);
    }

    @Override
    public Object getAttribute(ActivityLog row) {
        String value = row.getProperty("completionReason");
        return value != null ? translate("planningCompletion" + value) : "";
    }
}
