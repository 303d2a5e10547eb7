/*
 * Creates or edits a cancellation reason through a name field, a resource group and three flag
 * checkboxes. On create, a new random UUID becomes the id and the version modifier has no base
 * version. On save, the existing id is reused with a modifier for the resource's current version.
 * Both paths build the value with CancellationUtil and store it through the cancellation service.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.cancellation.CancellationUtil;
import dk.jalrolix.dispatch.gui.attributes.AttributeCheckbox;
import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Map;
import java.util.UUID;

import javax.swing.JComponent;

public class CancellationDialog extends ResourceDialog<Cancellation> {

	private AttributeTextField nameField = new AttributeTextField();

	public CancellationDialog(JComponent owner, ServiceManager serviceManager) {
		this(owner, serviceManager, null);
	}

	public CancellationDialog(JComponent owner, ServiceManager serviceManager, Cancellation q) {
		super(owner, Cancellation.class, GuiConstants.cancellations(), serviceManager, q);

		setupGui();

		setVisible(true);

	}

	protected void setupGui() {
		addAttributeInputField("cancellationName", nameField);
		addAttributeInputField("resourcegroup", resourceGroupCombo);
		// These three keys are the flags that the visit popup's cancellation submenu shows. Each
		// is bound to a checkbox, and all are registered before addPropertyFields is called.
		setPropertyHandler("replacement", new AttributeCheckbox());
		setPropertyHandler("includeTransport", new AttributeCheckbox());
		setPropertyHandler("customerPaid", new AttributeCheckbox());

		addPropertyFields();
	}

	@Override
	protected boolean saveAction() {
		String name = nameField.getText();

		Map<String, String> prop = getProperties();
		VersionModifier versionModifier = serviceManager.getVersionModifier(resource.getVersion());
		serviceManager.getCancellationService().setResource(
				CancellationUtil.createCancellation(resource.getId(), name, prop), versionModifier);
		// Both actions report success unconditionally.
		return true;
	}

	@Override
	protected boolean createAction() {
		String name = nameField.getText();

		Map<String, String> prop = getProperties();
		VersionModifier versionModifier = serviceManager.getVersionModifier();
		String id = UUID.randomUUID().toString();
		serviceManager.getCancellationService().setResource(
				CancellationUtil.createCancellation(id, name, prop), versionModifier);
		return true;
	}

}
