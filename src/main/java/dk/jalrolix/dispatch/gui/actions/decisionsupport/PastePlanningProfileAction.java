/*
 * Pastes clipboard properties into a PlanningProfileDialog for the chosen PlanningProfile. The
 * base class decodes the clipboard, enables the action only when properties are present, and shows
 * the prefilled dialog.
 */
package dk.jalrolix.dispatch.gui.actions.decisionsupport;

import dk.jalrolix.dispatch.gui.actions.copypaste.AbstractPasteResourcePropertiesAction;
import dk.jalrolix.dispatch.gui.dialogs.PlanningProfileDialog;
import dk.jalrolix.dispatch.gui.dialogs.ResourceDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningProfile;

import javax.swing.JComponent;

public class PastePlanningProfileAction extends AbstractPasteResourcePropertiesAction<PlanningProfile> {
    public final static String ID = "pastePlanningProfileToClipboard";

    public PastePlanningProfileAction(ServiceManager sm) {
        super(ID, sm);
    }

    @Override
    protected ResourceDialog<PlanningProfile> createDialog(JComponent component, PlanningProfile resource) {
        // Only the dialog type differs from the property set paste action.
        return new PlanningProfileDialog(component, sm, resource);
    }
}
