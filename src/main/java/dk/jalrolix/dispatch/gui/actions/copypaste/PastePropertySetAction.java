/*
 * Pastes clipboard properties into a PropertySetDialog for the chosen PropertySet, reusing the
 * shared clipboard decoding and eligibility check.
 */
package dk.jalrolix.dispatch.gui.actions.copypaste;

import dk.jalrolix.dispatch.gui.dialogs.PropertySetDialog;
import dk.jalrolix.dispatch.gui.dialogs.ResourceDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertySet;

import javax.swing.JComponent;

public class PastePropertySetAction extends AbstractPasteResourcePropertiesAction<PropertySet> {
    public final static String ID = "pastePropertySetToClipboard";

    public PastePropertySetAction(ServiceManager sm) {
        super(ID, sm);
    }

    @Override
    protected ResourceDialog<PropertySet> createDialog(JComponent component, PropertySet resource) {
        // Passes the inherited ServiceManager and the target set. The base class then fills and
        // shows the dialog.
        return new PropertySetDialog(component, sm, resource);
    }
}
