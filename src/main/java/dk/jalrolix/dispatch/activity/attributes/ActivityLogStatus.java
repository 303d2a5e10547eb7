/*
 * Turns an activity log's approval status into a display label, while getAttributeRaw returns the
 * ActivityLogApprovalStatus value itself. Both methods resolve the status through the same
 * ActivityLogApprovalStatus.getStatus call.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogApprovalStatus;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class ActivityLogStatus extends AbstractResourceAttribute<ActivityLog> {

    public static final String DEFAULT_ID = "status";

    public ActivityLogStatus() {
        super(DEFAULT_ID);
    }

    @Override
    public Object getAttribute(ActivityLog al) {
        ActivityLogApprovalStatus state = ActivityLogApprovalStatus.getStatus(al);
        String value;

        // Four statuses map to fixed labels; Deleted shows its enum name, "Deleted", and any other
        // constant falls to the default label.
        switch (state) {
            case Pending:
                value = "Uafklaret";
                break;
            case ReadyForApproval:
                value = "Klar";
                break;
            case Approved:
                value = "Godkendt";
                break;
            case ApprovedAndReported:
                value = "Videreført";
                break;
            case Deleted:
                value = state.name();
                break;
            default:
                value = "Ukendt";
                break;
        }

        return value;
    }

    @Override
    public Object getAttributeRaw(ActivityLog al) {
        return ActivityLogApprovalStatus.getStatus(al);
    }
}
