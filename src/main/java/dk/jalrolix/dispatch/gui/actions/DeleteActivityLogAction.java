/*
 * Deletes an activity log through the activity service, using a version modifier taken from that
 * log. The action is offered only to system administrators, and only for logs whose version is not
 * already deleted.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

import javax.swing.JComponent;

public class DeleteActivityLogAction extends AbstractAction<ActivityLog> {
    public final static String ID = "deleteActivityLog";

    public DeleteActivityLogAction(ServiceManager sm) {
        super(ID, sm);
    }

    @Override
    public void performAction(ActivityLog resource, JComponent component, LocalDate climateState) {
        sm.getActivityService().deleteResource(resource.getId(), getVersionModifier(resource));
    }

    @Override
    public boolean isEligible(ActivityLog v, LocalDate day) {
        return sm.isSystemAdmin() && !v.getVersion().isDeleted();
    }
}
