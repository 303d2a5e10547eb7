/*
 * Copies a PlanningProfile's properties to the clipboard as indented JSON, using the shared copy
 * logic under its own action id.
 */
package dk.jalrolix.dispatch.gui.actions.decisionsupport;

import dk.jalrolix.dispatch.gui.actions.copypaste.AbstractCopyResourcePropertiesAction;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningProfile;

public class CopyPlanningProfileAction extends AbstractCopyResourcePropertiesAction<PlanningProfile> {
    public final static String ID = "copyPlanningProfileToClipboard";

    public CopyPlanningProfileAction(ServiceManager sm) {
        super(ID, sm);
    }
}
