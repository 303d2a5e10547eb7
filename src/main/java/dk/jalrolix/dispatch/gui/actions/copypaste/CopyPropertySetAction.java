/*
 * Ties the JSON clipboard copy to PropertySet resources under the id below, with no behaviour of
 * its own.
 */
package dk.jalrolix.dispatch.gui.actions.copypaste;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertySet;

public class CopyPropertySetAction extends AbstractCopyResourcePropertiesAction<PropertySet> {
    public final static String ID = "copyPropertySetToClipboard";

    public CopyPropertySetAction(ServiceManager sm) {
        super(ID, sm);
    }
}
