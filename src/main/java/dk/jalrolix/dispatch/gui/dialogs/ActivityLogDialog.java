/*
 * Edit dialog for an existing activity log, with fields built from the resource's properties. On
 * save, a replacement activity log is created from the edited property map and stored through the
 * activity service under the resource's version.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogFactory;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Map;

import javax.swing.JComponent;

public class ActivityLogDialog extends ResourceDialog<ActivityLog> {

	public ActivityLogDialog(JComponent owner, ActivityLog dar, ServiceManager serviceManager) {
		super(owner, ActivityLog.class, GuiConstants.editActivityLog(), serviceManager, dar);
		setupGui();
        setVisible(true);
	}

	protected void setupGui() {
    	addPropertyFields();
	}
	
	/**
	 * Always reports success. The new log keeps the original's version, and the version modifier
	 * is obtained for that same version.
	 */
	@Override
	protected boolean saveAction() {
        Version v = resource.getVersion();
        Map<String, String> propertyUpdateMap = getProperties();

        VersionModifier vm = serviceManager.getVersionModifier(v);
        ActivityLog dar = ActivityLogFactory.createActivityLog(resource, propertyUpdateMap, resource.getVersion());
        serviceManager.getActivityService().setResource(dar, vm);
        return true;
    }
}
