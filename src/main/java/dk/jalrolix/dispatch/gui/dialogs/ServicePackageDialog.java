/*
 * Edits a ServicePackage through the generic ResourceDialog by binding a duration-interval editor
 * to the "minuteInterval" property. The dialog is shown as soon as it is constructed.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.gui.attributes.AttributeDurationInterval;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.servicepackage.ServicePackage;

import javax.swing.JComponent;

public class ServicePackageDialog extends ResourceDialog<ServicePackage>{
	public ServicePackageDialog(JComponent owner, ServiceManager serviceManager) {
		// Delegates with a null package.
		this(owner, serviceManager, null);
	}

	public ServicePackageDialog(JComponent owner, ServiceManager serviceManager, ServicePackage q) {
		super(owner, ServicePackage.class, GuiConstants.servicePackages(), serviceManager, q);
		// The handler is registered before setVisible, so it is already bound when the dialog
		// appears.
		setupGui();
		setVisible(true);
	}

	protected void setupGui() {
		setPropertyHandler("minuteInterval", new AttributeDurationInterval());
	}
}
