/*
 * Edits a delivery group whose form holds only property fields; saveAction rebuilds the group from
 * its id and the edited properties and writes it against the loaded version.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.deliverygroup.DeliveryGroup;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import javax.swing.JComponent;

@SuppressWarnings("serial")
public class DeliveryGroupDialog extends ResourceDialog<DeliveryGroup>{

    public DeliveryGroupDialog(JComponent owner, ServiceManager serviceManager) {
	this(owner, serviceManager, null);
    }

    public DeliveryGroupDialog(JComponent owner, ServiceManager serviceManager, DeliveryGroup r) {
	super(owner,DeliveryGroup.class, GuiConstants.deliveryGroup(), serviceManager,r);
	setupGui();
	setVisible(true);
    }

    protected void setupGui() {
		addPropertyFields();
    }


	@Override
	protected boolean saveAction() {
		// The replacement carries the null version, while the modifier built from the loaded
		// version ties the write to it.
		DeliveryGroup updated = new DeliveryGroup(resource.getId(), getProperties(), Version.getNullVersion());
		VersionModifier versionModifier = serviceManager.getVersionModifier(resource.getVersion());
		serviceManager.getDeliveryGroupService().setResource(updated, versionModifier);
		return true;
	}



	@Override
    protected boolean createAction() {
	// Returns false without calling any service, so saveAction is the only path here that writes a
	// group.
	return false;
    }
}
